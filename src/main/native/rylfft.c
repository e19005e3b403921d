/* Share of a signal's spectrum energy within a frequency band, for by.cyberex.rylfft.RYLFFT. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* In-place iterative radix-2 FFT; n is a power of two. */
static void fft(double *re, double *im, int n)
{
    int i, j, k, len;
    for (i = 1, j = 0; i < n; i++)
    {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j |= bit;
        if (i < j)
        {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (len = 2; len <= n; len <<= 1)
    {
        double angle = -2.0 * M_PI / len;
        for (i = 0; i < n; i += len)
        {
            for (k = 0; k < len / 2; k++)
            {
                double wr = cos(angle * k), wi = sin(angle * k);
                double *ur = &re[i + k], *ui = &im[i + k];
                double *vr = &re[i + k + len / 2], *vi = &im[i + k + len / 2];
                double xr = *vr * wr - *vi * wi;
                double xi = *vr * wi + *vi * wr;
                *vr = *ur - xr; *vi = *ui - xi;
                *ur += xr; *ui += xi;
            }
        }
    }
}

JNIEXPORT jdouble JNICALL Java_by_cyberex_rylfft_RYLFFT_getSpeechSpectrumEnergyCoefficient(
        JNIEnv *env, jclass clazz, jshortArray samples, jint samplesCount, jint samplingFrequency,
        jdouble downFrequency, jdouble upFrequency)
{
    int n = 1, i, k;
    double *re, *im, band = 0, total = 0;
    jshort *values;

    if (samplesCount <= 0)
        return 0;
    while (n < samplesCount)
        n <<= 1;
    re = calloc(n, sizeof(double));
    im = calloc(n, sizeof(double));
    values = (*env)->GetShortArrayElements(env, samples, NULL);
    for (i = 0; i < samplesCount; i++)
        re[i] = values[i];
    (*env)->ReleaseShortArrayElements(env, samples, values, JNI_ABORT);

    fft(re, im, n);
    for (k = 1; k <= n / 2; k++)
    {
        double energy = re[k] * re[k] + im[k] * im[k];
        double frequency = (double) k * samplingFrequency / n;
        total += energy;
        if (frequency >= downFrequency && frequency <= upFrequency)
            band += energy;
    }
    free(re);
    free(im);
    return total > 0 ? band / total : 0;
}
