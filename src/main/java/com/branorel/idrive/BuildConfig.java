package com.branorel.idrive;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
