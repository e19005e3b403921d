/*
 * Declares a native speech-spectrum energy function over 16-bit samples, loading its library
 * first.
 */
package by.cyberex.rylfft;

public class RYLFFT
{
    static
    {
        LibraryLoader.load();
    }
    public static native double getSpeechSpectrumEnergyCoefficient(short[] samples, int samplesCount, int samplingFrequency, double downFrequency, double upFrequency);
}
