/*
 * Loads the sealed baseline from the APK assets, authenticates and decrypts it, and unpacks a ZIP
 * archive into a directory. A sealed envelope is the magic prefix, a 12-byte nonce, the ChaCha20
 * ciphertext and a trailing 32-byte HMAC-SHA256 tag over everything before the tag. deriveKey
 * splits one 32-byte root key into separate encryption and authentication keys. extractBaseline
 * writes into a sibling .staging directory and moves it over the destination only after every
 * entry passes its checks, keeping the old tree as .previous until the swap succeeds.
 */
package com.ixrovel.android;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.FileUtils;

/** Verifies, decrypts and extracts the bundled Python baseline archive. */
public final class BaselineArchive {
    public static final BaselineArchive INSTANCE = new BaselineArchive();

    /**
     * decryptEnvelope requires this prefix at the start of a sealed envelope, and its length sets
     * the offset where the nonce begins.
     */
    private static final byte[] MAGIC = "SROMBAS1".getBytes(StandardCharsets.UTF_8);
    /**
     * Prefix fed into deriveKey ahead of the key label, so the derived keys are bound to this
     * purpose.
     */
    public static final byte[] BASELINE_TAG =
        "IXROVEL-ANDROID-APK-BASELINE-v1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Returns the raw sealed bytes of the pybaseline.srm asset and is synchronized on the
     * singleton; any failure, including a missing asset, propagates unchecked.
     */
    public final synchronized byte[] loadBundledArchive(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = info.getLongVersionCode();
            File extractDir = new File(context.getFilesDir(), "pybaseline");
            String marker = versionCode + ":memory-v1";
            new File(extractDir, ".apk-version");
            // The initial buffer is at least 8192 bytes because available() is only an estimate;
            // the stream copy reads until the end either way.
            try (
                InputStream input = context.getAssets().open("pybaseline.srm");
                ByteArrayOutputStream output =
                    new ByteArrayOutputStream(Math.max(8192, input.available()))
            ) {
                IoUtils.copyStream(input, output);
                return output.toByteArray();
            }
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    public static byte[] decryptEnvelope(byte[] sealed, byte[] rootKey)
        throws InvalidKeyException, NoSuchAlgorithmException,
               InvalidAlgorithmParameterException, IllegalBlockSizeException,
               BadPaddingException, NoSuchPaddingException {
        // Both derived keys are HMAC-SHA256 outputs, but the root key itself must be exactly 32
        // bytes.
        if (rootKey.length != 32) {
            throw new IllegalArgumentException("invalid native baseline key");
        }
        // The shortest envelope accepted is magic + 12-byte nonce + 32-byte tag, which means an
        // empty ciphertext; with the 8-byte magic that is 52 bytes.
        if (sealed.length < MAGIC.length + 12 + 32) {
            throw new IllegalArgumentException("invalid baseline envelope");
        }
        if (!Arrays.equals(Arrays.copyOfRange(sealed, 0, MAGIC.length), MAGIC)) {
            throw new IllegalArgumentException("invalid baseline envelope");
        }
        // The tag covers the magic and nonce as well as the ciphertext, so changing any header
        // byte also fails authentication.
        byte[] signed = Arrays.copyOfRange(sealed, 0, sealed.length - 32);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 32, sealed.length);
        byte[] encryptionKey = deriveKey(rootKey, "encrypt");
        byte[] authenticationKey = deriveKey(rootKey, "authenticate");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(authenticationKey, "HmacSHA256"));
        byte[] expected = mac.doFinal(signed);
        // MessageDigest.isEqual compares in constant time, and the tag is checked before any
        // decryption is attempted.
        if (!MessageDigest.isEqual(tag, expected)) {
            throw new IllegalArgumentException("baseline authentication failed");
        }
        byte[] nonce = Arrays.copyOfRange(signed, MAGIC.length, MAGIC.length + 12);
        byte[] ciphertext = Arrays.copyOfRange(signed, MAGIC.length + 12, signed.length);
        try {
            // Plain ChaCha20 gives no integrity of its own, so decryption is reached only after
            // the HMAC check above has passed.
            Cipher cipher = Cipher.getInstance("ChaCha20");
            cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(encryptionKey, "ChaCha20"),
                new IvParameterSpec(nonce)
            );
            return cipher.doFinal(ciphertext);
        } finally {
            Arrays.fill(signed, (byte) 0);
            Arrays.fill(tag, (byte) 0);
            Arrays.fill(expected, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(encryptionKey, (byte) 0);
            Arrays.fill(authenticationKey, (byte) 0);
        }
    }

    /**
     * Returns HMAC-SHA256(rootKey, BASELINE_TAG followed by UTF-8 name), always 32 bytes; the
     * label "encrypt" gives the cipher key and "authenticate" gives the MAC key.
     */
    public static byte[] deriveKey(byte[] rootKey, String name)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] suffix = name.getBytes(StandardCharsets.UTF_8);
        byte[] input = new byte[BASELINE_TAG.length + suffix.length];
        System.arraycopy(BASELINE_TAG, 0, input, 0, BASELINE_TAG.length);
        System.arraycopy(suffix, 0, input, BASELINE_TAG.length, suffix.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(rootKey, "HmacSHA256"));
        return mac.doFinal(input);
    }

    public static void extractBaseline(
        byte[] archive,
        File destination,
        String expectedVersion
    ) throws IOException {
        // expectedVersion is written into .apk-version inside the new tree before it is swapped
        // in.
        File staging = new File(destination.getParentFile(), destination.getName() + ".staging");
        File previous = new File(destination.getParentFile(), destination.getName() + ".previous");
        // Clears any staging tree left by an interrupted earlier run so that mkdirs can succeed.
        FileUtils.deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IllegalStateException("could not stage the APK baseline");
        }
        boolean installed = false;
        try {
            int fileCount = 0;
            try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
                ZipEntry entry;
                long total = 0;
                while ((entry = input.getNextEntry()) != null) {
                    // Entries must be plain files, and their parent directories are created from
                    // the file paths; a single directory entry rejects the whole archive.
                    if (entry.isDirectory()) {
                        throw new IllegalArgumentException("unexpected baseline directory");
                    }
                    fileCount++;
                    // The 1000-entry cap counts skipped .pyc entries as well.
                    if (fileCount > 1000) throw new IllegalArgumentException("too many baseline files");
                    // Canonicalising resolves ".." segments and symlinks, so a name like ../x
                    // lands outside staging and fails the prefix check; the trailing separator
                    // stops a sibling path such as pybaseline.stagingX from matching.
                    File target = new File(staging, entry.getName()).getCanonicalFile();
                    String root = staging.getCanonicalFile().getPath() + File.separator;
                    if (!target.getPath().startsWith(root)
                            || entry.getName().endsWith(".py")) {
                        throw new IllegalArgumentException("unsafe baseline path");
                    }
                    if (entry.getName().endsWith(".pyc")) {
                        // Compiled bytecode entries are skipped, not extracted.
                        input.closeEntry();
                        continue;
                    }
                    File parent = target.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            total += read;
                            // total runs across all entries, so the 32 MiB limit (33554432 bytes)
                            // applies to the archive's whole uncompressed size and is checked
                            // before each write.
                            if (total > 32L * 1024 * 1024) {
                                throw new IllegalArgumentException("baseline is too large");
                            }
                            output.write(buffer, 0, read);
                        }
                        Arrays.fill(buffer, (byte) 0);
                    }
                    input.closeEntry();
                }
            }
            // An archive with no entries is rejected; one that holds only .pyc entries passes with
            // an empty tree.
            if (fileCount <= 0) throw new IllegalArgumentException("empty APK baseline");
            FileUtils.writeText(new File(staging, ".apk-version"), expectedVersion);
            FileUtils.deleteRecursively(previous);
            // The current tree is moved aside atomically first, so the destination name is free
            // for the staged tree.
            if (destination.exists()) {
                Files.move(
                    destination.toPath(),
                    previous.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
                );
            }
            try {
                Files.move(
                    staging.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Exception error) {
                // If the swap fails, the previous tree is moved back before rethrowing, so the
                // destination is not left missing.
                if (previous.exists() && !destination.exists()) {
                    Files.move(
                        previous.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE
                    );
                }
                throw error;
            }
            installed = true;
        } finally {
            // On success only the old tree is removed; on any failure the staging directory is
            // removed and an existing .previous is left in place.
            if (installed) {
                FileUtils.deleteRecursively(previous);
            } else {
                FileUtils.deleteRecursively(staging);
            }
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
