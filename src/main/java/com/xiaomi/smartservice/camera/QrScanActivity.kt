/*
 * Scans QR codes with CameraX: once camera permission is granted, it binds a back-facing preview
 * together with an image analysis stage whose frames go to QrCodeAnalyzer on a two-thread pool.
 * The analyzer reports through onDetected. A single code finishes the activity at once, while
 * several codes freeze the frame with the detected points so the user can tap one. Every exit goes
 * through onResult, which returns the text under "data" with RESULT_OK. The back button and back
 * key return an empty string. The preview size is derived from the first listed camera's JPEG
 * output sizes.
 */
package com.xiaomi.smartservice.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Vibrator
import android.util.Size
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.Result
import com.xiaomi.smartservice.camera.databinding.ActivityQrScanBinding
import com.xiaomi.smartservice.camera.utils.QrCodeAnalyzer
import java.util.concurrent.Executors

class QrScanActivity : AppCompatActivity() {

    companion object {
        private const val REQ_CAMERA_PERMISSION_CODE = 1001
    }

    private val binding by lazy {
        ActivityQrScanBinding.inflate(layoutInflater)
    }
    private val mVibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    private val mCameraManager by lazy {
        getSystemService(CAMERA_SERVICE) as CameraManager
    }
    /**
     * Stays null until the provider listener in startPreview has bound the use cases, and
     * toggleTorch needs it non-null to reach the torch.
     */
    private var mCamera: Camera? = null
    /**
     * Two worker threads run QrCodeAnalyzer, and the pool lives until onDestroy.
     */
    private val mAnalyzerExecutor = Executors.newFixedThreadPool(2)
    private var mIsTorchOn : Boolean = false

    // A single code is returned directly; several codes are shown so the user can pick one.
    private val onDetected: (Bitmap, Array<Result>, Boolean) -> Unit = { bitmap, result, portrait ->
        if (!isDestroyed)
            if (result.size == 1) {
                runOnUiThread {
                    vibrateOnce()
                    onResult(result[0].text)
                }
            } else {
                binding.mImageView.setResultPoints(result, portrait, bitmap.height)
                runOnUiThread {
                    vibrateOnce()
                    // The scanning overlay is hidden and the captured frame is shown in its place,
                    // and the text the user selects is finished through onResult.
                    binding.mLayerView.root.visibility = View.INVISIBLE
                    binding.mImageView.visibility = View.VISIBLE
                    binding.mImageView.show(bitmap)
                    binding.mImageView.setOnResultSelectedListener {
                        onResult(it)
                    }
                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Backing out still reports RESULT_OK, so callers tell a cancel from a scan only by the
        // empty string.
        binding.mBackBtn.setOnClickListener {
            onResult("")
        }
        binding.mFlashBtn.setOnClickListener {
            toggleTorch()
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startPreview()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                REQ_CAMERA_PERMISSION_CODE
            )
        }
    }

    private fun toggleTorch() {
        // The flag flips first and the new value is sent, so each tap alternates on and off,
        // starting with on.
        mIsTorchOn = !mIsTorchOn
        mCamera?.cameraControl?.enableTorch(mIsTorchOn)
    }

    private fun startPreview() {
        val targetSize = getPreviewSize()
        // STRATEGY_KEEP_ONLY_LATEST drops frames while the analyzer is busy, so detection always
        // works on the newest frame instead of a growing queue.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(targetSize)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // The analyzer runs on these pool threads, not the main thread, which is why onDetected
        // switches to runOnUiThread before touching views or finishing. The pool is shut down in
        // onDestroy.
        imageAnalysis.setAnalyzer(
            mAnalyzerExecutor,
            QrCodeAnalyzer(this, onDetected)
        )
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor because bindToLifecycle must be called on the
        // main thread.
        cameraProviderFuture.addListener({
            try {
                val preview = Preview.Builder()
                    .setTargetResolution(targetSize)
                    .build()
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build()
                preview.setSurfaceProvider(binding.mPreviewView.surfaceProvider)
                val cameraProvider = cameraProviderFuture.get()
                // Clears any earlier bindings so a repeated call does not bind a second set of use
                // cases.
                cameraProvider.unbindAll()
                // Binding to this activity's lifecycle starts and stops the camera with it, and a
                // failure such as a missing back camera is only logged, leaving mCamera null.
                mCamera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun vibrateOnce() {
        if (mVibrator.hasVibrator()) {
            mVibrator.vibrate(20L)
        }
    }

    /**
     * Every exit path ends here, so the result code is always RESULT_OK and the activity always
     * finishes.
     */
    internal fun onResult(result: String) {
        val intent = Intent()
        intent.putExtra("data", result)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * For example, sizes 4000x3000, 1920x1080 and 1280x720 filter down to the last two, 1920x1080
     * has the largest area, and portrait returns 1080x1920. Any missing camera, configuration map
     * or size with width up to 1920 falls back to 1280x720.
     */
    private fun getPreviewSize(): Size {
        val orientation: Int = resources.configuration.orientation
        var width: Int
        var height: Int
        val cameraIds = mCameraManager.cameraIdList

        if (cameraIds.isNotEmpty()) {
            val characteristics = mCameraManager.getCameraCharacteristics(cameraIds[0])
            val previewSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.JPEG)?.toList()
            if (!previewSizes.isNullOrEmpty()) {
                val easyPreviewSize = previewSizes.filter {
                    it.width <= 1920
                }
                if (easyPreviewSize.isNotEmpty()) {
                    val previewSize = easyPreviewSize.maxByOrNull {
                        it.width * it.height
                    }
                    previewSize?.let {
                        // The sides are normalised so that width holds the longer one, whatever
                        // order the size reports them in.
                        width = it.width.coerceAtLeast(it.height)
                        height = it.width.coerceAtMost(it.height)
                    } ?: run {
                        width = 1280
                        height = 720
                    }
                } else {
                    width = 1280
                    height = 720
                }
            } else {
                width = 1280
                height = 720
            }
        } else {
            width = 1280
            height = 720
        }
        // CameraX reads the target resolution in the current display orientation, so portrait
        // swaps the sides.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Size(height, width)
        }
        return Size(width, height)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The preview starts only when every requested permission was granted; otherwise the
        // screen stays without a camera, though Back still leaves through onResult.
        if (requestCode == REQ_CAMERA_PERMISSION_CODE && grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            startPreview()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true stops the default handling, so the activity finishes only once, with the
        // empty result set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onResult("")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutdown stops new analysis tasks, and a task already running is kept from touching the
        // finished screen by the isDestroyed check in onDetected.
        mAnalyzerExecutor.shutdown()
    }

}
