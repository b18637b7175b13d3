/*
 * Hosts the capture screens: it checks camera and microphone permissions, requesting both when
 * either is missing, and once they are granted it adds either a video-only fragment or a photo
 * fragment into main_container, chosen by an intent extra. A capture fragment hands back its saved
 * file through showCaptureResult. That method passes the path and type string to a single reused
 * ResultFragment, which it adds on top with a back stack entry.
 */
package com.xiaomi.smartservice.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

class ImageVideoCaptureActivity : AppCompatActivity() {

    companion object {
        private const val REQ_CAMERA_PERMISSION_CODE = 1000
    }

    /**
     * Created on the first result and reused for every later one, so at most one result screen
     * exists at a time.
     */
    private var mResultFragment: ResultFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view_capture)
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        // Both permissions are needed because the chosen fragment may record video with sound; if
        // either is missing, both are requested together.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                REQ_CAMERA_PERMISSION_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CAMERA_PERMISSION_CODE) {
            // If either permission is denied, or the request was cancelled with no results, no
            // fragment is added and the activity stays on its empty layout.
            if (grantResults.isEmpty() || grantResults.any { it == PackageManager.PERMISSION_DENIED }) return
            openCamera()
        }
    }

    private fun openCamera() {
        // A missing extra or a null intent both yield false, so the photo fragment is the default.
        val onlyRecordVideo = intent?.getBooleanExtra("onlyRecordVideo", false) ?: false
        val fragment = if (onlyRecordVideo) VideoRecordFragment() else CameraFragment()
        supportFragmentManager.beginTransaction().add(R.id.main_container, fragment).show(fragment).commit()
    }

    fun showCaptureResult(mediaFile: File, type: String) {
        try {
            val bundle = Bundle()
            bundle.putString("filePath", mediaFile.absolutePath)
            bundle.putString("type", type)
            if (mResultFragment == null) {
                mResultFragment = ResultFragment()
            }
            // The instance is removed before its arguments are replaced and it is added again, so
            // the same fragment is never added twice.
            if (mResultFragment?.isAdded == true) {
                supportFragmentManager.beginTransaction().remove(mResultFragment!!).commitAllowingStateLoss()
            }
            mResultFragment!!.arguments = bundle
            // The back stack entry lets Back pop the result and reveal the capture fragment still
            // underneath, and commitAllowingStateLoss lets this run even after state has been
            // saved.
            supportFragmentManager.beginTransaction()
                .add(R.id.main_container, mResultFragment!!).show(mResultFragment!!)
                .addToBackStack("ResultFragment")
                .commitAllowingStateLoss()
        } catch (e: Exception) {
            // Any failure is only logged, and the screen stays as it was.
            e.printStackTrace()
        }
    }

}
