package pl.belteto.play4men;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
