/*
 * Copies a file bundled in the app's assets to a file on disk. Both public overloads only build
 * the target File, one from a directory and a name and one from a full path. They then delegate to
 * the private copy, which streams the asset in 1024-byte chunks and returns the target, or null
 * when opening or copying fails.
 */
package com.renrivex.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetsExtractor {

    private AssetsExtractor() {
    }

    public static File copyFromAssets(Context context, String fileNameAtAssets, File outDir, String outFile) {
        return copyFromAssets(context, fileNameAtAssets, new File(outDir, outFile));
    }

    public static File copyFromAssets(final Context context, final String fromFileName, final String toFileName) {
        return copyFromAssets(context, fromFileName, new File(toFileName));
    }

    /**
     * Opening the asset, creating the output file or copying can each throw. Any such failure is
     * logged and becomes a null result, and bytes already written are left in the target file.
     * Both streams are closed in the finally block, and a failure while closing is only logged.
     */
    private static File copyFromAssets(final Context context, final String fromFileName, final File toFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fromFileName);
            out = new FileOutputStream(toFile);
            copyFile(in, out);
        } catch (IOException e) {
            Log.e(SharingFilesGenerator.class.getName(), e.getMessage(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(SharingFilesGenerator.class.getName(), e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(SharingFilesGenerator.class.getName(), e.getMessage(), e);
                }
            }
        }
        return toFile;
    }

    private static void copyFile(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
