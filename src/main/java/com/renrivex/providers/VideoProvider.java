package com.renrivex.providers;

import android.support.v4.content.FileProvider;

/**
 * Shares the built audio and video files; declared with its class name as the authority.
 */
public class VideoProvider extends FileProvider {
}
