package com.xiaomi.smartservice.host;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * JS host stand-in: no JS engine runs on this JVM, so React Native's own context creation (which
 * loads the engine and the bundle on a thread of its own) is not started; JsHost plays its part.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
  @Implementation
  protected void createReactContextInBackground() {
  }

  @Implementation
  protected void recreateReactContextInBackground() {
  }
}
