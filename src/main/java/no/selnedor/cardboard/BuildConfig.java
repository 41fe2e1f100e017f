package no.selnedor.cardboard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
