package by.cyberex.rylfft;

public final class R
{
    private R() {}
}
