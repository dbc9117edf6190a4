package org.fenrivex.eyeicon;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
