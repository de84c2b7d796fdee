package com.renririo.xiyou81;

/**
 * 自动生成的代码。不要修改——你的更改将在下次项目构建时被覆盖。
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renririo.xiyou81";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "1.0.183";
  public static final String BILLING_MODE = "auto";
}
