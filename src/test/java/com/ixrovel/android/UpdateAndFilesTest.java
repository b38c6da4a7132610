/*
 * Robolectric tests for the work around an app update and for file handling. They cover
 * UpdatedReceiver clearing the cached installers and restarting services once, keep-awake
 * following the bot, the fallback for the chosen game, the data-pack copy made once per version,
 * capped listings and reads, and the sealed baseline archive. seal and zip build the archive input
 * in the form the tests expect BaselineArchive to read. That form is an 8-byte magic, a 12-byte
 * nonce, ChaCha20 ciphertext and an HMAC-SHA256 tag over everything before it, with both keys
 * coming from deriveKey under different labels.
 */
package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.chaquo.python.Python;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndFilesTest {
    Application app;

    @Before
    public void freshBot() {
        TunServiceTest.freshBot();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void afterAnUpdateInstallersGoAndTheTunnelAndOverlayComeBackOnce() throws Exception {
        // A leftover installer under cache/apk, and the receiver must remove the whole folder.
        File apk = new File(app.getCacheDir(), "apk/old.apk");
        apk.getParentFile().mkdirs();
        FileUtils.writeText(apk, "x");
        app.getSharedPreferences("ixrovel_apk_update", 0).edit().putBoolean("resume_vpn", true).commit();
        app.getSharedPreferences("ixrovel_overlay", 0).edit().putBoolean("wanted", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // A null prepare result means VPN consent is already given, so the tunnel can start with
        // no consent screen.
        ShadowVpnService.setPrepareResult(null);
        new UpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(apk.getParentFile().exists());
        // Started services are queued in order, the tunnel first and then the overlay.
        assertEquals(TunService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The resume flag is consumed, so it cannot restart the tunnel a second time.
        assertFalse(app.getSharedPreferences("ixrovel_apk_update", 0).contains("resume_vpn"));
        new UpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The later boot broadcast must start no service at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepAwakeFollowsWhatTheBotWantsAndReportsChanges() {
        // A scheduler is set by hand and shut down at the end, so no thread outlives the test.
        WakeLockManager.scheduler = Executors.newSingleThreadScheduledExecutor();
        PythonRuntime.INSTANCE.tapModule(app).callAttr("start", 1080, true);
        new BackgroundTask(1, app).run();
        assertTrue(WakeLockManager.wanted);
        assertEquals(Boolean.TRUE, Python.keepAwakeHeld);
        // release returns true only the first time, and a second call finds nothing held.
        assertTrue(WakeLockManager.INSTANCE.release());
        assertFalse(WakeLockManager.INSTANCE.release());
        WakeLockManager.scheduler.shutdownNow();
        WakeLockManager.scheduler = null;
    }

    @Test
    public void theChosenGameMustStillBeInstalled() {
        app.getSharedPreferences("games", 0).edit().putString("chosen", "com.silkroad.mb").commit();
        // The stored choice is ignored while that package is not installed, and the other
        // supported package is returned until it is installed.
        assertEquals("com.silkroad.arab", SupportedGames.chosenPackage(app));
        TunServiceTest.installGame("com.silkroad.mb");
        assertEquals("com.silkroad.mb", SupportedGames.chosenPackage(app));
    }

    @Test
    public void theDataPackIsCopiedOncePerApkVersion() throws Exception {
        PythonRuntime.ensureDataPack(app);
        File map = new File(app.getFilesDir(), "datapack/data/maps/game/placeholder.png");
        assertTrue(map.isFile());
        // The marker records 40, the same apkCode that WebUiTest expects info to report.
        assertEquals("40", FileUtils.readText(new File(app.getFilesDir(), "datapack/.apk-version")));
        File extra = new File(app.getFilesDir(), "datapack/kept");
        FileUtils.writeText(extra, "y");
        // The extra file surviving a second call shows that the pack is not copied again for the
        // same version.
        PythonRuntime.ensureDataPack(app);
        assertTrue(extra.isFile());
    }

    @Test
    public void listingsAndReadsAreCapped() throws Exception {
        File dir = new File(app.getFilesDir(), "many");
        dir.mkdirs();
        for (int i = 0; i < 300; i++) FileUtils.writeText(new File(dir, "f" + i), "");
        // 300 files are created but the listing stops at 256.
        assertEquals(256, FileSystemHelper.listDirectory(dir.getPath()).size());
        // A missing directory gives an empty list, not an error.
        assertEquals(0, FileSystemHelper.listDirectory("/no/such/dir").size());
        char[] big = new char[300];
        Arrays.fill(big, 'a');
        File comm = new File(dir, "comm");
        FileUtils.writeText(comm, new String(big));
        // A 300-character file is read back cut to 128 characters.
        assertEquals(128, FileSystemHelper.readProcFile(comm.getPath()).length());
    }

    static byte[] seal(byte[] plain, byte[] rootKey) throws Exception {
        byte[] nonce = new byte[12];
        Cipher cipher = Cipher.getInstance("ChaCha20");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BaselineArchive.deriveKey(rootKey, "encrypt"), "ChaCha20"), new IvParameterSpec(nonce));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("SROMBAS1".getBytes(StandardCharsets.UTF_8));
        out.write(nonce);
        out.write(cipher.doFinal(plain));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(BaselineArchive.deriveKey(rootKey, "authenticate"), "HmacSHA256"));
        // The tag covers the magic, the nonce and the ciphertext, because out holds all three when
        // doFinal runs.
        out.write(mac.doFinal(out.toByteArray()));
        return out.toByteArray();
    }

    static byte[] zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream through try-with-resources finishes the zip, writing its central
        // directory before the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write("data".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void theBaselineOpensOnlyWhenAuthenticAndUnpacksOnlyInside() throws Exception {
        byte[] key = new byte[32];
        key[0] = 7;
        byte[] archive = zip("bot/main.pyc.txt");
        byte[] sealed = seal(archive, key);
        assertTrue(Arrays.equals(archive, BaselineArchive.decryptEnvelope(sealed, key)));
        // Offset 20 is the first ciphertext byte (8 magic bytes plus 12 nonce bytes), so the
        // flipped bit must fail the tag check.
        sealed[20] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> BaselineArchive.decryptEnvelope(sealed, key));

        File destination = new File(app.getFilesDir(), "pybaseline");
        // The version string passed in is expected back in .apk-version after extraction.
        BaselineArchive.extractBaseline(archive, destination, "40:memory-v1");
        assertEquals("data", FileUtils.readText(new File(destination, "bot/main.pyc.txt")));
        assertEquals("40:memory-v1", FileUtils.readText(new File(destination, ".apk-version")));
        // An entry named ../evil would land outside the destination, so extraction must refuse it
        // and leave the earlier files in place.
        assertThrows(IllegalArgumentException.class, () -> BaselineArchive.extractBaseline(zip("../evil"), destination, "41"));
        assertTrue(new File(destination, "bot/main.pyc.txt").isFile());
    }
}
