/* Stand-in for the device's MediaMetadataRetriever (Robolectric shadow): duration, title and album of MP4 files. */
package com.renrivex.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverMp4 {
    private Mp4Source source;

    private interface Opener {
        Mp4Source open() throws IOException;
    }

    private void open(Opener opener) {
        try {
            source = opener.open();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(String path) {
        open(() -> Mp4Source.open(path));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        open(() -> Mp4Source.open(fd, 0, Long.MAX_VALUE));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        open(() -> Mp4Source.open(fd, offset, length));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        open(() -> Mp4Source.open(context, uri));
    }

    @Implementation
    protected String extractMetadata(int key) {
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return Long.toString(source.durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return source.tag("©nam");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return source.tag("©alb");
            // Every other key, such as artist or mime type, gives null in this stub, whereas
            // MediaMetadataRetriever reports them when the file has them.
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        source = null;
    }
}
