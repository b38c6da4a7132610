/*
 * Launches MainActivity under Robolectric and expects the first child of its content view to show
 * the not_genuine string, because the test build is not release-signed. It also requires IoUtils
 * to be initialized unless IoUtils.canUse rejects the activity.
 */
package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void aCopyNotSignedByTheReleaseSignerShowsTheNotGenuineMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        TextView shown = (TextView) ((android.view.ViewGroup) content).getChildAt(0);
        assertEquals(activity.getString(R.string.not_genuine), shown.getText().toString());
        assertTrue(IoUtils.initialized || !IoUtils.canUse(activity));
    }
}
