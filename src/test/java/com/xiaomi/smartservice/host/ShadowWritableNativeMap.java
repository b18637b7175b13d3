/*
 * Robolectric gives each WritableNativeMap a JavaOnlyMap and forwards every put, merge and copy to
 * it, so values modules write stay in plain Java. JsHost.plain reaches that map through
 * Shadow.extract and converts it like any ReadableMap.
 */
package com.xiaomi.smartservice.host;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** JS host stand-in: a WritableNativeMap keeps its values in a JavaOnlyMap. */
@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {
  /**
   * One per native map, package-visible for JsHost.plain.
   */
  final JavaOnlyMap values = new JavaOnlyMap();

  @Implementation protected void putBoolean(String key, boolean value) { values.putBoolean(key, value); }
  @Implementation protected void putDouble(String key, double value) { values.putDouble(key, value); }
  /**
   * Kept as an int here; JsHost.plain widens it to double.
   */
  @Implementation protected void putInt(String key, int value) { values.putInt(key, value); }
  @Implementation protected void putNull(String key) { values.putNull(key); }
  @Implementation protected void putString(String key, String value) { values.putString(key, value); }
  @Implementation protected void putMap(String key, ReadableMap value) { values.putMap(key, value); }
  @Implementation protected void putArray(String key, ReadableArray value) { values.putArray(key, value); }
  /**
   * Copies the source's entries into the backing map.
   */
  @Implementation protected void merge(ReadableMap source) { values.merge(source); }
  /**
   * Answered by the backing JavaOnlyMap's copy, whose result is handed back in place of a native
   * map copy.
   */
  @Implementation protected WritableMap copy() { return values.copy(); }
}
