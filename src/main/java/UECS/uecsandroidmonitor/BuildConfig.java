package UECS.uecsandroidmonitor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
