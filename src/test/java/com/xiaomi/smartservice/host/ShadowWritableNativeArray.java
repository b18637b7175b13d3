/*
 * Robolectric gives each WritableNativeArray a JavaOnlyArray and forwards every push to it, so
 * values written through the native class stay in plain Java for JsHost.plain to read. Only push
 * methods are redirected.
 */
package com.xiaomi.smartservice.host;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** JS host stand-in: a WritableNativeArray keeps its values in a JavaOnlyArray. */
@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {
  /**
   * Package-visible so JsHost.plain can reach it through Shadow.extract; one per array.
   */
  final JavaOnlyArray values = new JavaOnlyArray();

  @Implementation protected void pushNull() { values.pushNull(); }
  @Implementation protected void pushBoolean(boolean value) { values.pushBoolean(value); }
  @Implementation protected void pushDouble(double value) { values.pushDouble(value); }
  /**
   * Kept as an int here; JsHost.plain widens it to double later.
   */
  @Implementation protected void pushInt(int value) { values.pushInt(value); }
  @Implementation protected void pushString(String value) { values.pushString(value); }
  @Implementation protected void pushArray(ReadableArray value) { values.pushArray(value); }
  @Implementation protected void pushMap(ReadableMap value) { values.pushMap(value); }
}
