// Stand-in for AndroidX's androidx.core.content.FileProvider: the manifest's provider entry and
// getUriForFile, which maps a file under a configured cache-path or files-path root to
// content://authority/<name>/<path under the root>. It serves no content itself.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

/**
 * Unlike AndroidX, this stub does not override attachInfo, so an exported provider or one lacking
 * grantUriPermissions raises no SecurityException.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here, whereas AndroidX returns a cursor with the file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while AndroidX guesses a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 0 and keeps the file, unlike AndroidX, which deletes the file the URI maps to.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // The root whose folder is the longest prefix of the file's path wins.
        String bestName = null;
        String bestRoot = null;
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA)) {
            if (in == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base;
                if ("cache-path".equals(in.getName())) {
                    base = context.getCacheDir();
                } else if ("files-path".equals(in.getName())) {
                    base = context.getFilesDir();
                } else {
                    continue;
                }
                String name = in.getAttributeValue(null, "name");
                String sub = in.getAttributeValue(null, "path");
                String root = (sub == null ? base : new File(base, sub)).getCanonicalPath();
                boolean holds = path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
                if (holds && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestName = name;
                    bestRoot = root;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
        if (bestRoot == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String rest = bestRoot.endsWith("/")
            ? path.substring(bestRoot.length()) : path.substring(Math.min(path.length(), bestRoot.length() + 1));
        return new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(rest, "/"))
            .build();
    }
}
