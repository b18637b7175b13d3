// Stand-in for the Megvii liveness detection screen (com.megvii.livenesslib.LivenessActivity), which no
// registry serves. Detection runs only with a licence; finding none, it returns a failed result.
package com.megvii.livenesslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.megvii.livenessdetection.LivenessLicenseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LivenessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new LivenessLicenseManager(this).checkCachedLicense() <= 0) {
            handleResult(getResources().getIdentifier("liveness_detection_failed", "string", getPackageName()));
        }
    }

    /** Returns {"result": message, "resultcode": id} under the "result" extra and finishes. */
    private void handleResult(int resId) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", getString(resId));
            result.put("resultcode", resId);
        } catch (JSONException e) {
        }
        Intent data = new Intent();
        data.putExtra("result", result.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
