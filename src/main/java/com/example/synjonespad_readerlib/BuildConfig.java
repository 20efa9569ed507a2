package com.example.synjonespad_readerlib;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
