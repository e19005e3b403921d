/*
 * Turns an audio file into text by cutting its 16-bit samples into 60-second frames and posting
 * each frame to a speech-to-text service through API. convert reads frames from a FileExtractor
 * until none remain, packs each one as big-endian raw audio, and sends it with the chosen
 * Language's token. The returned texts are joined with spaces. Language maps display names to that
 * token.
 */
package com.common.speechtotext;

import android.support.annotation.NonNull;
import android.util.Log;

import com.common.codecs.FileExtractor;
import com.common.network.API;
import com.common.network.DefaultResponseBody;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class SpeechToTextConverter {
    private static final String LOG_TAG = SpeechToTextConverter.class.getName();

    private static final String CONTENT_TYPE_HEADER_VALUE = "audio/raw;encoding=signed-integer;bits=16;rate=8000;endian=big";
    private static final String BYTE_ORDER = "big";
    private static final int MAX_CONVERTING_ATTEMPT_COUNT = 3;
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_DURATION_IN_SECS = 60;
    /**
     * 8000 * 60 = 480,000 samples per frame, so each request carries up to 960,000 bytes.
     */
    private static final int FRAME_SAMPLE_COUNT = SAMPLE_RATE * FRAME_DURATION_IN_SECS;
    private static final String TEXT_SEPARATOR = " ";

    /**
     * Never throws for service failures. An IOException from reading or sending stops the loop,
     * and the text gathered so far is still returned. The extractor is released in every case.
     */
    public static @NonNull String convert(@NonNull File file, @NonNull Language language) {
        StringBuilder result = new StringBuilder();
        FileExtractor fileExtractor = null;
        try  {
            fileExtractor = new FileExtractor(file);
            frames:
            while (true) {
                List<Short> samples = fileExtractor.readNextSamples(FRAME_SAMPLE_COUNT);

                // An empty batch marks the end of input. A shorter final batch is still sent.
                if (samples.isEmpty()) {
                    break;
                }

                short[] shorts = new short[samples.size()];
                for (int i = 0; i < shorts.length; i++) {
                    shorts[i] = samples.get(i);
                }

                // Allocates two bytes per sample. ByteBuffer defaults to big-endian, which matches
                // endian=big in the content type.
                ByteBuffer byteBuffer = ByteBuffer.allocate(shorts.length * 2);
                byteBuffer.asShortBuffer().put(shorts);
                byte[] bytesToSend = byteBuffer.array();

                // Retries the frame until one request succeeds; the error is logged only when all attempts fail
                for (int j = 0; j < MAX_CONVERTING_ATTEMPT_COUNT; j++) {
                    Response<DefaultResponseBody> response = API.getWitAIService().speechToText(
                            RequestBody.create(MediaType.parse(CONTENT_TYPE_HEADER_VALUE), bytesToSend), language.token).execute();
                    if (response.isSuccessful()) {
                        DefaultResponseBody responseBody = response.body();
                        // A successful response with no body adds no text but still counts as
                        // done, and it is not retried.
                        if (responseBody != null) {
                            if (result.length() != 0) {
                                result.append(TEXT_SEPARATOR);
                            }
                            result.append(responseBody.text);
                        }
                        // Skips the error log and moves on to the next frame.
                        continue frames;
                    }
                }
                // Reached only after all attempts fail. That frame's text is dropped and
                // conversion goes on with the next frame.
                Log.e(LOG_TAG, "Error was occurred");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            if (fileExtractor != null) {
                fileExtractor.release();
            }
        }

        return result.toString();
    }

    public enum Language {
        IL ("Hebrew", "Bearer YOUR_HEBREW_WIT_AI_TOKEN"),
        BG ("Bulgarian", "Bearer YOUR_BULGARIAN_WIT_AI_TOKEN"),
        US ("English", "Bearer YOUR_ENGLISH_WIT_AI_TOKEN"),
        BA ("Bosnian", "Bearer YOUR_BOSNIAN_WIT_AI_TOKEN"),
        TR ("Turkish", "Bearer YOUR_TURKISH_WIT_AI_TOKEN");

        public @NonNull String name;
        public @NonNull String token;

        Language(@NonNull String name, @NonNull String token) {
            this.name = name;
            this.token = token;
        }

        /**
         * Does a linear, case-sensitive match on the display name, so "English" gives US. An
         * unknown name throws a RuntimeException.
         */
        public static @NonNull Language findByName(@NonNull String name) {
            for (Language language : Language.values()) {
                if (name.equals(language.name)) {
                    return language;
                }
            }
            throw new RuntimeException("no languages with name = " + name);
        }
    }
}
