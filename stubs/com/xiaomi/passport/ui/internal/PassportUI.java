// Stand-in for the passport SDK's PassportUI: the registry of sign-in providers, by name.
package com.xiaomi.passport.ui.internal;

import java.util.HashMap;
import java.util.Map;

public class PassportUI {
    private static final Map<String, Object> providers = new HashMap<>();

    public static synchronized void addProvider(String name, Object provider) {
        providers.put(name, provider);
    }

    public static synchronized Object getProvider(String name) {
        return providers.get(name);
    }
}
