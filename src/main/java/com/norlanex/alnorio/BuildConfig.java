package com.norlanex.alnorio;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
