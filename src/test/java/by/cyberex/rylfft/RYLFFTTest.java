/*
 * Feeds RYLFFT.getSpeechSpectrumEnergyCoefficient 1024 samples of a pure tone at 8 kHz with a 100
 * to 500 Hz band. A 300 Hz tone must give about 1 and a 2000 Hz tone about 0, each within 0.05.
 */
package by.cyberex.rylfft;

import com.renrivex.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class RYLFFTTest {

    private static double coefficient(double frequency) {
        short[] samples = new short[1024];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / 8000));
        return RYLFFT.getSpeechSpectrumEnergyCoefficient(samples, samples.length, 8000, 100, 500);
    }

    @Test
    public void toneInsideTheBandGivesNearlyAllTheEnergy() {
        assertEquals(1, coefficient(300), 0.05);
    }

    @Test
    public void toneAboveTheBandGivesNearlyNone() {
        assertEquals(0, coefficient(2000), 0.05);
    }
}
