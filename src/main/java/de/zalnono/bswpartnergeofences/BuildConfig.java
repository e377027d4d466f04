package de.zalnono.bswpartnergeofences;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "de.zalnono.bswpartnergeofences";
  public static final String BUILD_TYPE = "debug";
}
