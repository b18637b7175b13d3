// Stand-in for the Megvii liveness licence manager (com.megvii.livenessdetection.LivenessLicenseManager),
// which no registry serves. The licence server stand-in grants nothing, so no licence is ever held.
package com.megvii.livenessdetection;

import android.content.Context;

public class LivenessLicenseManager {
    public LivenessLicenseManager(Context context) {
    }

    /** Expiry time of the licence this device holds, 0 when it holds none. */
    public long checkCachedLicense() {
        return 0;
    }
}
