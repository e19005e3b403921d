/*
 * Loads the native rylfft library at most once per process; the volatile flag lets later calls
 * skip the lock entirely.
 */
package by.cyberex.rylfft;

public class LibraryLoader
{
    private static volatile boolean libWasLoaded = false;

    public static void load()
    {
        if (!libWasLoaded)
        {
            synchronized (LibraryLoader.class)
            {
                if (!libWasLoaded)
                {
                    System.loadLibrary("rylfft");
                    libWasLoaded = true;
                }
            }
        }
    }
}
