/* Stand-in for the device's MediaScannerConnection (Robolectric shadow): scans call back with path and content uri. */
package com.renrivex.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    /** A media store stand-in inserts the scanned file and answers its uri. */
    public interface Store {
        Uri scan(Context context, String path, String mimeType);
    }

    private static volatile Store store;
    private static final AtomicLong ids = new AtomicLong();

    public static void setStore(Store value) {
        store = value;
    }

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String mime = mimeTypes == null ? null : mimeTypes[i];
            Store current = store;
            Uri uri = current != null ? current.scan(context, paths[i], mime)
                    : Uri.parse("content://media/external/audio/media/" + ids.incrementAndGet());
            if (callback != null)
                callback.onScanCompleted(paths[i], uri);
        }
    }
}
