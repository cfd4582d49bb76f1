package fm.anon.player;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
