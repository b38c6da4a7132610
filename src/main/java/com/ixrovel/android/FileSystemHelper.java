/*
 * Lists directory names with a cap and reads small files under a byte limit, sized for /proc
 * entries. listDirectory returns at most 256 names. readProcFile returns at most 128 bytes for
 * comm files and 512 KiB for any other file. The two methods share no state, and payload is only
 * stored by the constructor.
 */
package com.ixrovel.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Shared file-listing and /proc-reading helpers. */
public final class FileSystemHelper {
    public final Object payload;

    public FileSystemHelper(Object payload) {
        this.payload = payload;
    }

    // Upper bound on the number of directory entries returned.
    private static final int MAX_DIR_LIST_ENTRIES = 256;

    /**
     * A path that is not a listable directory makes File.list return null and yields an empty
     * list; names keep the order File.list gives them.
     */
    public static List listDirectory(String path) {
        String[] names = new File(path).list();
        if (names == null) {
            names = new String[0];
        }
        // Zero or one entries return IoUtils or Collections helper lists, and two to 256 return a
        // new ArrayList copy, so callers should not assume the result can be modified.
        if (MAX_DIR_LIST_ENTRIES >= names.length) {
            switch (names.length) {
                case 0:
                    return Collections.emptyList();
                case 1:
                    return IoUtils.singletonOf(names[0]);
            }
            return new ArrayList(Arrays.asList((Object[]) names));
        }
        ArrayList<String> capped = new ArrayList<String>(MAX_DIR_LIST_ENTRIES);
        int total = names.length;
        for (int index = 0; index < total; ++index) {
            capped.add(names[index]);
            // Stops as soon as 256 names are collected; e.g. a directory with 300 names yields its
            // first 256.
            if (capped.size() != MAX_DIR_LIST_ENTRIES) continue;
            break;
        }
        return capped;
    }

    // Read limit for general files.
    private static final int MAX_PROC_READ_BYTES = 512 * 1024;
    // Read limit for paths ending in /comm.
    private static final int MAX_PROC_COMM_BYTES = 128;

    public static String readProcFile(String path) throws IOException {
        String string;
        File file = new File(path);
        // The file is opened before the try, so a missing path throws FileNotFoundException before
        // any reading.
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            int limit =
                    path.endsWith("/comm") ? MAX_PROC_COMM_BYTES : MAX_PROC_READ_BYTES;
            // The buffer is 128 bytes for comm files and 4096 otherwise, and is never larger than
            // the limit.
            byte[] buffer = new byte[Math.min(4096, limit)];
            ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
            int totalRead = 0;
            int bytesRead;
            // Each read asks for no more than what remains, so output stops exactly at the limit;
            // e.g. a 600 KiB file returns its first 524288 bytes. A read that returns 0 or -1 also
            // ends the loop.
            while (totalRead < limit
                    && (bytesRead =
                                    fileInputStream.read(
                                            buffer,
                                            0,
                                            Math.min(buffer.length, limit - totalRead)))
                            > 0) {
                output.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }
            // Bytes are decoded as UTF-8, so a multibyte character cut off at the limit becomes a
            // replacement character.
            string = output.toString("UTF-8");
        } catch (Throwable throwable) {
            // On any failure the stream and the throwable go to IoUtils.closeSuppressed, and then
            // the original throwable propagates.
            try {
                throw throwable;
            } finally {
                IoUtils.closeSuppressed(fileInputStream, throwable);
            }
        }
        // Only the success path reaches this close, after the read loop has finished.
        fileInputStream.close();
        return string;
    }
}
