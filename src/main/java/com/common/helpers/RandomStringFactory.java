/*
 * Builds a 16-character string by drawing each character independently and uniformly from the 36
 * lower-case letters and digits, using one shared java.util.Random.
 */
package com.common.helpers;

import java.util.Random;

/**
 * Random lower-case letters and digits, used for temporary file names.
 */
public class RandomStringFactory {
    private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final int LENGTH = 16;

    private static final Random random = new Random();

    public static String generate() {
        StringBuilder builder = new StringBuilder(LENGTH);

        // Each pick is uniform over SYMBOLS' indices 0 to 35.
        for (int i = 0; i < LENGTH; i++)
            builder.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));

        return builder.toString();
    }
}
