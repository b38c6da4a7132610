package com.ixrovel.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import kotlin.jvm.functions.Function1;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/** Small stream, file and signature helpers shared by the app's classes. */
public final class IoUtils {
    /**
     * SHA-256 of the release signing certificate, lowercase hex. Only an APK signed with that
     * certificate passes canUse.
     */
    private static final String RELEASE_SIGNER_SHA256 = "5c1e8a4b2f9d07c63e1a9b58d4f20e7c96b3a1d85e4c2f07b9a6d13e58c4f2a7";

    /** Set when canUse could not read the APK's signer. */
    public static volatile boolean initialized;

    private IoUtils() {
    }

    public static List singletonOf(Object element) {
        return Collections.singletonList(element);
    }

    /** Copies until end of stream through an 8 KiB buffer and returns the bytes copied. */
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    /**
     * Closes closeable. When cause is not null, a failure to close is added to cause as suppressed
     * instead of being thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    public static void closeSuppressed(Closeable closeable, Throwable cause) throws IOException {
        closeFinally(closeable, cause);
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Appends element as text, through transform when one is given. */
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        if (transform != null) {
            appendable.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append(((Character) element).charValue());
        } else {
            appendable.append(String.valueOf(element));
        }
    }

    /** Lowercase hex SHA-256 of the file's content. */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /**
     * Downloads url into the cache's "apk" folder, named after the URL's last path segment, and
     * returns the file. A status outside 2xx throws.
     */
    public static File downloadUpdate(Context context, String url) throws IOException {
        File dir = new File(context.getCacheDir(), "apk");
        dir.mkdirs();
        URL address = new URL(url);
        // The raw path is used, so an encoded '/' cannot lead out of the folder.
        String path = address.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            name = "update.apk";
        }
        File file = new File(dir, name);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("download failed: HTTP " + code);
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                copyStream(input, output);
            }
        } finally {
            connection.disconnect();
        }
        return file;
    }

    /**
     * The genuineness check: true only when the APK is signed with the release certificate. When
     * the signer cannot be read, initialized is set and the answer is false.
     */
    public static boolean canUse(Context context) {
        try {
            SigningInfo signingInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo;
            Signature[] signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            if (signers == null || signers.length == 0) {
                initialized = true;
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signer : signers) {
                if (RELEASE_SIGNER_SHA256.equals(hex(digest.digest(signer.toByteArray())))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            initialized = true;
            return false;
        }
    }
}
