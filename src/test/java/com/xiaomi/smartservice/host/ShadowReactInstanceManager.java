package com.xiaomi.smartservice.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ReactRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * JS host stand-in: no JS engine runs on this JVM, so React Native's own context creation (which
 * loads the engine and the bundle on a thread of its own) is not started; JsHost plays its part,
 * and no root view starts a JS app.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
  @Implementation
  protected void createReactContextInBackground() {
  }

  @Implementation
  protected void recreateReactContextInBackground() {
  }

  @Implementation
  protected void attachRootViewToInstance(ReactRoot reactRoot) {
  }
}
