/*
 * Lets a Robolectric test drive the app's native modules the way JS would, after the real
 * application has booted. The constructor builds a ReactApplicationContext over a mocked
 * CatalystInstance, whose JS modules are proxies that append to the shared events list. module and
 * viewManager look instances up in the app's packages and cache them. call (or callLine, which
 * splits a text line into a target and JSON arguments) finds the method by reflection, converts
 * each JSON argument to its parameter type, and passes Promise or Callback parameters that record
 * into a Result through settle. It then pumps the main looper until the Result settles or the
 * timeout passes, and plain turns bridge containers into Java maps, lists and doubles that print
 * through the shared Gson.
 */
package com.xiaomi.smartservice.host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JS engine's part, played on this JVM (React Native's native core can't load here): takes
 * the native modules and view managers from the app's own ReactNativeHost packages, calls their
 * {@code @ReactMethod}s with JSON arguments, waits for each promise and records every event the
 * modules emit to JS. Used from Robolectric tests, which boot the real MainApplication.
 */
public final class JsHost {
  /**
   * serializeNulls keeps null resolve values and null event data as keys. Whole doubles below 1e15
   * in magnitude print as longs, so a plain() value of 3.0 prints as 3 while 2.5 stays 2.5.
   */
  private static final Gson GSON = new GsonBuilder().serializeNulls()
      .registerTypeAdapter(Double.class, (JsonSerializer<Double>) (value, type, ctx) ->
          value == Math.rint(value) && Math.abs(value) < 1e15
              ? new JsonPrimitive(value.longValue()) : new JsonPrimitive(value))
      .create();
  /**
   * Longest wait for a promise or callback to settle; after it call returns the Result unsettled,
   * and its json reports pending.
   */
  private static final long TIMEOUT_MS = 10_000;

  /**
   * The one context every module gets, also installed as the instance manager's current context.
   */
  private final ReactApplicationContext context;
  /**
   * Searched in order by module(), so on a name clash the earlier package wins there.
   */
  private final List<ReactPackage> packages;
  /**
   * Filled lazily on lookup, keyed by the name JS uses.
   */
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  /**
   * Filled all at once on the first viewManager call.
   */
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  /**
   * Appended to by the JS-module proxies, possibly from module threads; readers copy it under its
   * lock through events().
   */
  private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

  /** One event emitted to JS: a device event (target -1) or a view event (target = view id). */
  public static final class Event {
    public final String name;
    /**
     * Already passed through plain, so it holds maps, lists, doubles, strings, booleans or null.
     */
    public final Object data;
    public final int target;

    Event(String name, Object data, int target) {
      this.name = name;
      this.data = data;
      this.target = target;
    }

    /**
     * A device event prints as {"event":n,"data":d}; a view event adds "target" between them.
     */
    public String json() {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("event", name);
      if (target != -1) out.put("target", target);
      out.put("data", data);
      return GSON.toJson(out);
    }
  }

  /** How a call settled: resolved with a value, or rejected with a code and message. */
  public static final class Result {
    /**
     * Written only by settle, under this object's lock; false until the first settle.
     */
    public boolean settled;
    public boolean resolved;
    public Object value;
    /**
     * "EXCEPTION" when the method threw; otherwise read from the reject map.
     */
    public String code;
    public String message;

    public String json() {
      Map<String, Object> out = new LinkedHashMap<>();
      // A call that timed out prints {"pending":true}.
      if (!settled) {
        out.put("pending", true);
      } else if (resolved) {
        out.put("resolve", value);
      } else {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        out.put("reject", error);
      }
      return GSON.toJson(out);
    }

    @Override
    public String toString() {
      return json();
    }
  }

  private JsHost() {
    // The booted application must be a ReactApplication; its host's instance manager supplies the
    // packages.
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
    packages = manager.getPackages();
    // Built here because the instance manager's own background context creation does nothing in
    // these tests.
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The mock answers only the queue configuration and JS modules; its other methods return
    // Mockito defaults.
    CatalystInstance catalyst = mock(CatalystInstance.class);
    // Real message-queue threads from the default spec; an exception on them is rethrown as a
    // RuntimeException.
    when(catalyst.getReactQueueConfiguration()).thenReturn(ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); }));
    // Each getJSModule call builds a new recording proxy.
    when(catalyst.getJSModule(any())).thenAnswer(inv -> jsModule(inv.getArgument(0)));
    // Must follow the stubbing, since the context reads the queue configuration from the instance
    // here.
    context.initializeWithInstance(catalyst);
    // As on a device, the modules' context is the instance manager's current one: it hands
    // activity results and the host's resume, pause and destroy on to it.
    ReflectionHelpers.setField(manager, "mCurrentReactContext", context);
  }

  /** Starts the host over the booted app's packages. Call from a Robolectric test. */
  public static JsHost start() {
    // Each host starts with empty caches and events and puts its own context into the manager
    // again.
    return new JsHost();
  }

  public ReactApplicationContext context() {
    return context;
  }

  /** The current activity that modules see. */
  public void setActivity(Activity activity) {
    // Sets the context's current activity and signals resume to its lifecycle listeners.
    context.onHostResume(activity);
  }

  public List<Event> events() {
    // Callers iterate the copy while modules may still append; later events are not in it.
    synchronized (events) {
      return new ArrayList<>(events);
    }
  }

  /** Waits (running the main looper) for the first event of that name, or returns null. */
  public Event awaitEvent(String name, long millis) {
    long end = System.currentTimeMillis() + millis;
    // do-while scans at least once, even when millis is zero or negative.
    do {
      // Rescans from the start each time, so an event emitted before the wait counts and the
      // oldest match is returned.
      for (Event event : events()) {
        if (event.name.equals(name)) return event;
      }
      // Runs due main-looper tasks so posted emits can happen, then sleeps 10 ms.
      pause();
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** The native module that JS knows by this name. */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    if (!modules.containsKey(name)) {
      for (ReactPackage pkg : packages) {
        if (pkg instanceof TurboReactPackage) {
          try {
            // Builds only the named module; null means this package doesn't hold it.
            NativeModule module = ((TurboReactPackage) pkg).getModule(name, context);
            if (module != null) modules.put(name, module);
          } catch (RuntimeException notInThisPackage) {
            // React Native's core package throws for names it doesn't hold.
          }
        } else {
          // Other packages build all their modules at once; all are cached, and putIfAbsent keeps
          // the first package's instance on duplicate names.
          for (NativeModule module : pkg.createNativeModules(context)) {
            modules.putIfAbsent(module.getName(), module);
          }
        }
        // Stops at the first package that produced the name.
        if (modules.containsKey(name)) break;
      }
    }
    NativeModule module = modules.get(name);
    // A miss is not cached, so a later call for that name scans the packages again.
    if (module == null) throw new IllegalArgumentException("no native module " + name);
    // Unchecked: a wrong T fails with ClassCastException at the caller's assignment.
    return (T) module;
  }

  /** The view manager that JS knows by this name. */
  public ViewManager viewManager(String name) {
    // Built once; if the packages yield no view managers, each call rebuilds.
    if (viewManagers.isEmpty()) {
      for (ReactPackage pkg : packages) {
        // TurboReactPackages are skipped, so their view managers are never found here.
        if (pkg instanceof TurboReactPackage) continue;
        for (ViewManager manager : (List<ViewManager>) pkg.createViewManagers(context)) {
          // put, unlike module(): a later package replaces an earlier one of the same name.
          viewManagers.put(manager.getName(), manager);
        }
      }
    }
    ViewManager manager = viewManagers.get(name);
    if (manager == null) throw new IllegalArgumentException("no view manager " + name);
    return manager;
  }

  /** One line of a calls file: {@code Module.method} then the JSON arguments (an array, or one value). */
  public Result callLine(String line) {
    // Example: "Foo.bar [1,\"a\"]" calls Foo.bar with "1" and "\"a\""; "Foo.bar {\"k\":2}" passes
    // one map; "Foo.bar" alone passes none.
    String trimmed = line.trim();
    int space = trimmed.indexOf(' ');
    if (space < 0) return call(trimmed);
    // Everything after the first space must be one JSON value; Gson throws on invalid text.
    JsonElement args = JsonParser.parseString(trimmed.substring(space + 1));
    List<String> list = new ArrayList<>();
    if (args.isJsonArray()) {
      for (JsonElement arg : args.getAsJsonArray()) list.add(arg.toString());
    } else {
      // A bare array is always spread, so a single array argument needs wrapping, as [[1,2]].
      list.add(args.toString());
    }
    return call(trimmed.substring(0, space), list.toArray(new String[0]));
  }

  /**
   * Calls {@code Module.method} with each argument given as JSON, and waits for it to settle.
   * {@code Module.getConstants} answers the constants that JS reads off the module.
   */
  public Result call(String target, String... jsonArgs) {
    // The module name is all before the last dot; a target without a dot makes substring throw.
    int dot = target.lastIndexOf('.');
    NativeModule module = module(target.substring(0, dot));
    String methodName = target.substring(dot + 1);
    Method method = null;
    // If several methods match, whichever getMethods lists last is used.
    for (Method m : module.getClass().getMethods()) {
      if (m.getName().equals(methodName) && (m.isAnnotationPresent(ReactMethod.class)
          || methodName.equals("getConstants"))) method = m;
    }
    if (method == null) throw new IllegalArgumentException("no @ReactMethod " + target);
    Result result = new Result();
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    int next = 0;
    boolean async = false;
    // JSON arguments fill only the non-Promise, non-Callback parameters, in order; for (String,
    // ReadableMap, Promise) and ["\"a\""] the call gets "a", null and a promise.
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        async = true;
        // Only the first value PromiseImpl hands on is kept; a reject value is read in settle as a
        // map with code and message.
        args[i] = new PromiseImpl(
            values -> settle(result, true, values.length > 0 ? values[0] : null),
            values -> settle(result, false, values.length > 0 ? values[0] : null));
      } else if (types[i] == Callback.class) {
        async = true;
        // Any invocation resolves, with the list of all its arguments: invoke(null, 5) gives
        // [null, 5.0].
        args[i] = (Callback) values -> settle(result, true, plain(Arrays.asList(values)));
      } else {
        // Missing arguments become null (zero or false for primitives); extra ones are ignored.
        args[i] = convert(next < jsonArgs.length ? JsonParser.parseString(jsonArgs[next]) : null, types[i]);
        next++;
      }
    }
    try {
      Object returned = method.invoke(module, args);
      // A method without Promise or Callback settles at once with its return value, null for void.
      if (!async) settle(result, true, returned);
    } catch (java.lang.reflect.InvocationTargetException e) {
      // A throw rejects with code EXCEPTION, even in an async method, unless its promise settled
      // first.
      settle(result, false, e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!isSettled(result) && System.currentTimeMillis() < end) pause();
    // Runs tasks posted while settling, such as emits, before the caller reads events.
    idle();
    return result;
  }

  /** Runs the main looper's due tasks. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void pause() {
    idle();
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the waiting loops keep going until their deadlines.
      Thread.currentThread().interrupt();
    }
  }

  private static boolean isSettled(Result result) {
    // Pairs with settle's lock, so a flag set on a module thread is seen here.
    synchronized (result) {
      return result.settled;
    }
  }

  @SuppressWarnings("unchecked")
  private static void settle(Result result, boolean resolved, Object value) {
    synchronized (result) {
      // The first settle wins; later resolves, rejects and callback invocations are dropped.
      if (result.settled) return;
      result.settled = true;
      result.resolved = resolved;
      if (resolved) {
        result.value = plain(value);
      } else if (value instanceof Throwable) {
        result.code = "EXCEPTION";
        // The Throwable's toString: class name, then its message if any.
        result.message = String.valueOf(value);
      } else {
        // Expects the reject value to be null or a map holding "code" and "message".
        Map<String, Object> error = (Map<String, Object>) plain(value);
        result.code = error == null ? null : (String) error.get("code");
        result.message = error == null ? null : (String) error.get("message");
      }
    }
  }

  /** React Native's maps and arrays turned into plain Java maps, lists and values. */
  public static Object plain(Object value) {
    // Shadowed native containers are swapped for their backing Java-only containers, then handled
    // like any ReadableMap or ReadableArray.
    if (value instanceof WritableNativeMap) {
      value = ((ShadowWritableNativeMap) Shadow.extract(value)).values;
    } else if (value instanceof WritableNativeArray) {
      value = ((ShadowWritableNativeArray) Shadow.extract(value)).values;
    }
    if (value instanceof ReadableMap) {
      Map<String, Object> out = new LinkedHashMap<>();
      var it = ((ReadableMap) value).getEntryIterator();
      while (it.hasNext()) {
        Map.Entry<String, Object> entry = it.next();
        out.put(entry.getKey(), plain(entry.getValue()));
      }
      return out;
    }
    if (value instanceof ReadableArray) {
      return plain(((ReadableArray) value).toArrayList());
    }
    if (value instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object item : (List<?>) value) out.add(plain(item));
      return out;
    }
    if (value instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Keys become strings through String.valueOf.
        out.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
      }
      return out;
    }
    // Widened to double as JS numbers are: Integer 3 becomes 3.0, which GSON prints as 3.
    if (value instanceof Integer || value instanceof Long || value instanceof Float) {
      return ((Number) value).doubleValue();
    }
    return value;
  }

  private static Object convert(JsonElement json, Class<?> type) {
    // Primitives can't take null through invoke, so they get zero or false.
    if (json == null || json.isJsonNull()) {
      if (type == boolean.class) return false;
      if (type == int.class) return 0;
      if (type == double.class) return 0d;
      if (type == float.class) return 0f;
      if (type == long.class) return 0L;
      return null;
    }
    // Non-primitive JSON reaches a String parameter as its JSON text: {"a":1} arrives as
    // "{\"a\":1}".
    if (type == String.class) return json.isJsonPrimitive() ? json.getAsString() : json.toString();
    if (type == boolean.class || type == Boolean.class) return json.getAsBoolean();
    if (type == int.class || type == Integer.class) return json.getAsInt();
    if (type == double.class || type == Double.class) return json.getAsDouble();
    if (type == float.class || type == Float.class) return json.getAsFloat();
    if (type == long.class || type == Long.class) return json.getAsLong();
    // Maps and arrays are passed as JavaOnlyMap and JavaOnlyArray; JSON of another kind makes
    // getAsJsonObject or getAsJsonArray throw.
    if (ReadableMap.class.isAssignableFrom(type)) return toMap(json.getAsJsonObject());
    if (ReadableArray.class.isAssignableFrom(type)) return toArray(json.getAsJsonArray());
    throw new IllegalArgumentException("can't pass " + json + " as " + type);
  }

  private static JavaOnlyMap toMap(JsonObject object) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      JsonElement value = entry.getValue();
      String key = entry.getKey();
      if (value.isJsonNull()) map.putNull(key);
      else if (value.isJsonObject()) map.putMap(key, toMap(value.getAsJsonObject()));
      else if (value.isJsonArray()) map.putArray(key, toArray(value.getAsJsonArray()));
      else if (value.getAsJsonPrimitive().isBoolean()) map.putBoolean(key, value.getAsBoolean());
      else if (value.getAsJsonPrimitive().isNumber()) map.putDouble(key, value.getAsDouble());
      else map.putString(key, value.getAsString());
    }
    return map;
  }

  private static JavaOnlyArray toArray(JsonArray array) {
    JavaOnlyArray out = new JavaOnlyArray();
    for (JsonElement value : array) {
      if (value.isJsonNull()) out.pushNull();
      else if (value.isJsonObject()) out.pushMap(toMap(value.getAsJsonObject()));
      else if (value.isJsonArray()) out.pushArray(toArray(value.getAsJsonArray()));
      else if (value.getAsJsonPrimitive().isBoolean()) out.pushBoolean(value.getAsBoolean());
      else if (value.getAsJsonPrimitive().isNumber()) out.pushDouble(value.getAsDouble());
      else out.pushString(value.getAsString());
    }
    return out;
  }

  /** A JS module whose calls are recorded: device events by name, view events by name and target. */
  private Object jsModule(Class<?> type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // equals, hashCode and toString are answered by the host itself.
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      if (method.getName().equals("emit")) {
        // emit(name, data) records a device event with target -1.
        events.add(new Event((String) args[0], plain(args[1]), -1));
      } else if (method.getName().equals("receiveEvent")) {
        // receiveEvent(target, name, data) records a view event under the Integer target.
        events.add(new Event((String) args[1], plain(args[2]), (Integer) args[0]));
      }
      // Calls to any other method are dropped.
      return null;
    });
  }
}
