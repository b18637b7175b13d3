// Stand-in for the Megvii licence manager SDK (com.megvii.licensemanager.Manager), which no registry
// serves. Its licence server always refuses: no licence is ever granted.
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

import com.megvii.livenessdetection.LivenessLicenseManager;

import java.util.ArrayList;
import java.util.List;

public class Manager {
    private final Context context;
    private final List<LivenessLicenseManager> licenseManagers = new ArrayList<>();

    public Manager(Context context) {
        this.context = context;
    }

    public void registerLicenseManager(LivenessLicenseManager licenseManager) {
        licenseManagers.add(licenseManager);
    }

    /** Asks the licence server for a licence for each registered manager; the server refuses every request. */
    public void takeLicenseFromNetwork(String uuid) {
        for (LivenessLicenseManager licenseManager : licenseManagers) {
            Log.w("Manager", "licence refused for " + context.getPackageName() + "/" + uuid
                    + ", cached licence: " + licenseManager.checkCachedLicense());
        }
    }
}
