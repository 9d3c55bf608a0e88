package jalneVel.CoconutMusicPlayer.Free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
