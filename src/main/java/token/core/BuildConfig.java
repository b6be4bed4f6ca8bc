package token.core;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
