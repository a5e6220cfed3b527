package com.mivelio.platescan;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivelio.platescan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String INTAKE_BASE_URL = "https://tunnel.intake.example/t/platescan";
  public static final String TUNNEL_KEY = "";
}
