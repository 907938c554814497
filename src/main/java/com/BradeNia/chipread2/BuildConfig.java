package com.BradeNia.chipread2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
