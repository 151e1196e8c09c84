package it.dranovik.superdownload_lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
