package com.xiaomi.smartservice.host;

import com.facebook.soloader.SoLoader;
import com.xiaomi.smartservice.MainApplication;

/**
 * The real MainApplication, with SoLoader put in test mode first: React Native's native
 * libraries can't load on this JVM (part of the JS host stand-in).
 */
public class TestMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    super.onCreate();
  }
}
