package com.garravan.userjoy.blueodyssey;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
