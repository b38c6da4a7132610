/*
 * Robolectric test of the floating bubble service. With overlay permission granted and a fresh
 * bot, starting OverlayService must set its running flag and attach the bubble view. Clicking the
 * bubble loads the panel page with the floating query, and fetchBubbles must lead to a script
 * naming overlay.bubbles. Destroying the service clears running.
 */
package com.ixrovel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    @Test
    public void theBubbleOpensThePanelWhichGetsTheBotsBubbles() {
        TunServiceTest.freshBot();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        OverlayService service = controller.get();
        assertTrue(OverlayService.running);
        assertNotNull(service.bubble.getParent());
        service.bubble.performClick();
        assertTrue(shadowOf(service.panel.getWebView()).getLastLoadedUrl().contains("?floating=1&v="));
        OverlayService.fetchBubbles(service);
        // Runs whatever is queued on the main looper, so a script posted there by fetchBubbles has
        // been evaluated before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.panel.getWebView()).getLastEvaluatedJavascript().contains("\"overlay.bubbles\""));
        controller.destroy();
        assertFalse(OverlayService.running);
    }
}
