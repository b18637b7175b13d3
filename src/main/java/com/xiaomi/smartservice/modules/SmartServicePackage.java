/*
 * Registers the app's native modules and view managers with React Native, which calls both factory
 * methods with the application context. Each call constructs new instances, so module state such
 * as the static context in SettingsModule is set again whenever the modules are created. Module
 * names come from each module's getName, and view names from each manager's getName.
 */
package com.xiaomi.smartservice.modules;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorratec.update.AppUpdateModule;
import com.rnfs.RNFSManager;
import com.rnziparchive.RNZipArchiveModule;
import com.calrorex.identification.IdentificationModule;
import com.xiaomi.rn.lib.onetrack.RNOneTrackModule;
import com.xiaomi.rn.mipush.MiPushModule;
import com.xiaomi.rn.passportsdk.PassportSDKModule;

import java.util.Arrays;
import java.util.List;

public class SmartServicePackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Every module receives the same ReactApplicationContext.
        return Arrays.asList(
                new VersionModule(reactContext),
                new WaterMarkModule(reactContext),
                new UploaderModule(reactContext),
                new RNOneTrackModule(reactContext),
                new PassportSDKModule(reactContext),
                new LocationModule(reactContext),
                new MiPushModule(reactContext),
                new SettingsModule(reactContext),
                new MapNavModule(reactContext),
                new NetworkModule(reactContext),
                new AppUpdateModule(reactContext),
                new RNZipArchiveModule(reactContext),
                new RNFSManager(reactContext),
                new ChannelsModule(reactContext),
                new ChatServiceModule(reactContext),
                new PictureSelectorModule(reactContext),
                new PhoneModule(reactContext),
                new CameraModule(reactContext),
                new NativeToastModule(reactContext),
                new PerfMarkerModule(reactContext),
                new IdentificationModule(reactContext)
        );
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Each manager instance serves all views of its type for as long as React Native keeps it.
        return Arrays.asList(
                new RCTBaiduMapManager(),
                new RCTNearbyOrgsMapManager(),
                new RCTGifImageViewManager()
        );
    }
}
