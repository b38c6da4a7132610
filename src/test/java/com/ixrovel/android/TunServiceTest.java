package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.chaquo.python.Python;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class TunServiceTest {
    /** A bot that has not started yet, as at the app's first call. */
    static void freshBot() {
        Python.reset();
        PythonRuntime.started = false;
        PythonRuntime.tapConfirmed = false;
    }

    @Before
    public void noTunnelYet() {
        freshBot();
        // lastError is static, so a value left by an earlier test would otherwise leak into this
        // one.
        TunService.lastError = null;
    }

    static void installGame(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startRunsTheTunnelWithTheRelaysPortAndCredentialAndStopEndsIt() throws Exception {
        installGame("com.silkroad.mb");
        TunService service = Robolectric.buildService(TunService.class).create().startCommand(0, 1).get();
        assertEquals(null, TunService.lastError);
        assertTrue(TunService.running);
        String config = FileUtils.readText(new File(service.getCacheDir(), "tunnel.yml"));
        // The credential has the form user:password, so splitting on the colon gives the two
        // values that the config must quote.
        String[] credential = Python.tapCredential.split(":");
        assertTrue(config, config.startsWith("tunnel:\n  mtu: 8500\n  ipv4: 10.77.0.2\n"));
        assertTrue(config, config.contains("  port: " + Python.tapPort + "\n"));
        assertTrue(config, config.contains("username: '" + credential[0] + "'\n  password: '" + credential[1] + "'"));
        // keepAwakeHeld stays null if nothing reported a keep-awake state, but any report that was
        // made must be true.
        assertTrue(Python.keepAwakeHeld == null || Python.keepAwakeHeld);

        service.onStartCommand(new Intent(service, TunService.class).setAction(TunService.ACTION_STOP), 0, 2);
        assertFalse(TunService.running);
        // Stopping must also shut down the wake-lock scheduler and clear it.
        assertEquals(null, WakeLockManager.scheduler);
    }

    @Test
    public void withNoSupportedGameTheStartFailsAndSaysWhy() {
        Robolectric.buildService(TunService.class).create().startCommand(0, 1);
        assertFalse(TunService.running);
        // This test installs no game, so the start is expected to fail and give this reason.
        assertEquals("the game (com.silkroad.arab, com.silkroad.mb) is not installed", TunService.lastError);
    }
}
