/*
 * Supplies the AAC MIME type and the Low Complexity profile that the packer base class uses to
 * build and configure its encoder.
 */
package com.common.codecs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public class AACFilePacker extends FilePacker
{
    /**
     * Static, so it is already set when the base constructor calls mime() before this subclass is
     * initialised.
     */
    private static final String MIME = "audio/mp4a-latm";

    private static final int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

    public AACFilePacker(@NonNull File dst, int sampleRate) throws IOException
    {
        super(dst, sampleRate);
    }

    @Override
    protected void modifyFormat(@NonNull MediaFormat format)
    {
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
    }

    @Override
    @NonNull
    String mime()
    {
        return MIME;
    }
}
