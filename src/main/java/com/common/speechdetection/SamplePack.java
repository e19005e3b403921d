package com.common.speechdetection;

import java.util.List;

/**
 * One block of PCM16 samples with its start time and speech ratio.
 */
public class SamplePack {

    public static final double ENERGY_COEFFICIENT_UNDEFINED = -1;

    /**
     * Numbers between {@link Short#MIN_VALUE} & {@link Short#MAX_VALUE} as in PCM16.
     */
    public short[] samples;

    /**
     * Timestamp corresponding to the first sample.
     * In UTC milliseconds.
     */
    public long timestamp;

    /**
     * Energy of speech frequency spectrum / Energy of all frequency spectrum.
     */
    public double spectrumEnergyCoefficient;

    /**
     * Copies the boxed list into a primitive array; a null element in the list throws on unboxing.
     */
    public SamplePack(List<Short> packSamples, long timestamp) {
        samples = new short[packSamples.size()];
        int i = 0;
        for (Short shortValue: packSamples) {
            samples[i++] = shortValue;
        }
        this.timestamp = timestamp;
        // Stays at the marker until a spectrum result is set, since real ratios are never
        // negative.
        spectrumEnergyCoefficient = ENERGY_COEFFICIENT_UNDEFINED;
    }
}
