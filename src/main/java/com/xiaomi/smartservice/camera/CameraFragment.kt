/*
 * Shows a CameraX preview and turns the record button's short press into a still photo and its
 * long press into a video clip with audio, both written to the app cache directory. openCamera
 * binds preview, image capture and video capture to the fragment lifecycle, and runs again
 * whenever the lens is toggled, replacing the earlier use cases. Saved photos are rotated and
 * compressed off the main thread, then handed to the host ImageVideoCaptureActivity the same way
 * saved videos are. The button listeners set mIsRecording and mIsVideoTooShort, and the
 * asynchronous finalize callback reads them later to decide whether a clip is shown or deleted.
 */
package com.xiaomi.smartservice.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.Exif
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import com.xiaomi.smartservice.camera.databinding.FragmentCameraBinding
import com.xiaomi.smartservice.camera.utils.CameraImageUtil
import com.xiaomi.smartservice.camera.widget.RecordButton
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class CameraFragment : Fragment() {
    private var _binding: FragmentCameraBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    private var mCameraProvider: ProcessCameraProvider? = null
    private var mCamera: Camera? = null
    private var mPreview: Preview? = null
    private var mImageCapture: ImageCapture? = null
    private var mVideoCapture: VideoCapture<Recorder>? = null
    private var mRecording: Recording? = null
    /**
     * Target of the most recent recording; the finalize callback reads this field when the event
     * arrives, not a copy taken when recording started.
     */
    private var mVideoCacheFile: File? = null
    private var mIsRecording = false
    /**
     * Set by the long-press end listener when the press lasted under one second; onVideoSaved
     * reads it to delete the clip instead of showing it.
     */
    private var mIsVideoTooShort = false
    /**
     * Wall-clock milliseconds at long-press start, used only for the one-second minimum check.
     */
    private var mVideoRecordStartTime = 0L
    /**
     * Chooses the lens in openCamera and is also passed to rotateAndCompress for each photo.
     */
    private var mIsBackCamera = true

    /**
     * Lazy, so requireContext is first called on use, after the fragment is attached.
     */
    private val mCameraManager: CameraManager by lazy {
        requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.mBackBtn.setOnClickListener {
            if (activity != null && !activity!!.isDestroyed) {
                activity?.finish()
            }
        }
        // Flips the lens and rebinds everything; openCamera's unbindAll drops the previous
        // camera's use cases.
        binding.mToggleBtn.setOnClickListener {
            mIsBackCamera = !mIsBackCamera
            openCamera(requireContext())
        }
        binding.mRecordBtn.let { recordButton ->
            recordButton.setOnShortClickListener {
                takePicture(requireContext())
                // Disabling the button for 2000 ms keeps another tap from starting a second
                // capture while the first is being saved.
                it.isEnabled = false
                it.postDelayed({
                    it.isEnabled = true
                }, 2000L)
            }

            recordButton.setOnLongClickStartListener {
                mIsVideoTooShort = false
                mVideoRecordStartTime = System.currentTimeMillis()
                startRecordVideo(requireContext())
                binding.mRecordBtn.startLoading()
            }
            recordButton.setOnLongClickEndListener {
                // For example, a press starting at 10000 and ending at 10800 gives 800 < 1000, so
                // the clip counts as too short.
                val tooShortTime = System.currentTimeMillis() - mVideoRecordStartTime < 1000L
                if (tooShortTime) {
                    toast("拍摄时间不足1秒")
                    mIsVideoTooShort = true
                    binding.mRecordBtn.setProgress(0)
                    binding.mRecordBtn.stopLoading()
                    // The recording is still stopped so it finalizes; because mIsVideoTooShort is
                    // already true, onVideoSaved deletes the file.
                    stopRecordVideo()
                } else if (mIsRecording) {
                    stopRecordVideo()
                }
            }
            recordButton.setOnTickListener(object : RecordButton.OnTickListener {
                override fun onTickOneSecond(timeStr: String) {
                    // Goes through _binding so a tick arriving after onDestroyView does nothing.
                    _binding?.mHintText?.setText(timeStr)
                }

                // Called when the button's timer runs out, ending the recording without a release.
                override fun onFinish() {
                    stopRecordVideo()
                }
            })
        }
        openCamera(requireContext())
    }

    private fun startRecordVideo(context: Context) {
        mIsRecording = true
        val videoFilePath =
            context.cacheDir.absolutePath + File.separator + "video-" + System.currentTimeMillis() + ".mp4"
        mVideoCacheFile = File(videoFilePath)
        val outputFileOptions = FileOutputOptions.Builder(mVideoCacheFile!!).build()
        // If the camera is not yet bound, mVideoCapture is null, mRecording becomes null and
        // stopRecordVideo later has nothing to stop.
        mRecording = mVideoCapture?.output?.prepareRecording(context, outputFileOptions)?.withAudioEnabled()?.start(
            ContextCompat.getMainExecutor(context),
            object : Consumer<VideoRecordEvent> {
                override fun accept(event: VideoRecordEvent) {
                    // Start and status events are ignored; only finalization carries a saved file
                    // or an error.
                    if (event !is VideoRecordEvent.Finalize) return
                    if (event.hasError()) onError(event.error, event.cause?.message ?: "error ${event.error}", event.cause)
                    else onVideoSaved(event.outputResults)
                }

                fun onVideoSaved(outputFileResults: OutputResults) {
                    // A too-short clip gets no result screen, and its file is deleted.
                    if (!mIsVideoTooShort && activity is ImageVideoCaptureActivity) {
                        (activity as ImageVideoCaptureActivity).showCaptureResult(
                            mVideoCacheFile!!,
                            "video"
                        )
                    } else if (mIsVideoTooShort) {
                        mVideoCacheFile?.delete()
                    }
                    // The save callback runs on the main thread, but may come after onDestroyView
                    // has cleared the binding.
                    _binding?.mRecordBtn?.setProgress(0)
                    _binding?.mHintText?.post {
                        _binding?.mHintText?.setText("轻触拍照，长按摄像")
                    }
                }

                fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                    toast("录制视频出错：$message")
                }
            })
        // Clears the hint so the tick text from the record button replaces it.
        binding.mHintText.setText("")
    }

    private fun toast(msg: String) {
        if (activity != null && !activity!!.isDestroyed) {
            // Toast must be shown on the UI thread, whichever thread the caller is on.
            activity!!.runOnUiThread {
                Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopRecordVideo() {
        mIsRecording = false
        // stop() returns at once; the saved file arrives later through the Finalize event.
        mRecording?.stop()
        binding.mRecordBtn.stopLoading()
    }

    private fun takePicture(context: Context) {
        // Does nothing until openCamera has created mImageCapture.
        mImageCapture?.let { imageCapture ->
            val picFilePath =
                context.cacheDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            val picFile = File(picFilePath)
            val outputFileOptions = ImageCapture.OutputFileOptions.Builder(picFile).build()
            imageCapture.takePicture(
                outputFileOptions,
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // Resolves to the fragment's two-argument onImageSaved, not to this
                        // override, passing the file path chosen above.
                        onImageSaved(context, picFile)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        toast("拍照出错：$exception")
                    }
                })
        }
    }

    /**
     * On the io scheduler it reads the EXIF rotation and passes it to
     * CameraImageUtil.rotateAndCompress with the fixed argument 90 and the lens flag. It then
     * deletes the original and delivers the returned file to the host on the main thread.
     */
    private fun onImageSaved(context: Context, imageFile: File) {
        Observable.just(imageFile)
            .subscribeOn(Schedulers.io())
            .map { f ->
                val exif = Exif.createFromFile(f)
                val result =
                    CameraImageUtil.rotateAndCompress(
                        context,
                        f,
                        exif.rotation * 1.0f,
                        90,
                        mIsBackCamera
                    )
                // Runs only after rotateAndCompress returns; if it throws, the error callback
                // toasts and the original file is left in place.
                f.delete()
                result
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _file ->
                if (activity is ImageVideoCaptureActivity) {
                    (activity as ImageVideoCaptureActivity).showCaptureResult(
                        _file,
                        "image"
                    )
                }
            }, { e -> toast("拍照出错：$e") })
    }

    private fun openCamera(context: Context) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so touching the binding and views here stays on
        // the UI thread.
        cameraProviderFuture.addListener({
            try {
                // The size found here sets both the preview target resolution and whether the
                // recorder is limited to SD quality.
                val relSize = getVideoCaptureSize()
                mCameraProvider = cameraProviderFuture.get()
                mPreview = if (relSize != null) {
                    Preview.Builder().setTargetResolution(relSize).build()
                } else {
                    Preview.Builder().build()
                }
                binding.mPreviewView.implementationMode =
                    PreviewView.ImplementationMode.COMPATIBLE
                binding.mPreviewView.scaleType = PreviewView.ScaleType.FIT_CENTER
                mImageCapture = ImageCapture.Builder().build()
                // Recorder picks its size by quality: SD (480p) is the 640/720-wide size.
                mVideoCapture = if (relSize != null) {
                    VideoCapture.withOutput(Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                        .build())
                } else {
                    VideoCapture.withOutput(Recorder.Builder().build())
                }
                // Unbinding first means a lens toggle replaces the bound use cases rather than
                // adding a second set.
                mCameraProvider?.unbindAll()
                val cameraSelector = if (mIsBackCamera) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                mCamera = mCameraProvider?.bindToLifecycle(
                    this,
                    cameraSelector,
                    mPreview,
                    mImageCapture,
                    mVideoCapture
                )
                // The preview surface is attached after binding so frames reach the PreviewView.
                mPreview?.setSurfaceProvider(binding.mPreviewView.surfaceProvider)
            } catch (e: Exception) {
                // Failures are only logged; if binding fails after unbindAll, no use case remains
                // bound and the preview stays blank.
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * 尽可能获取最小的视频录制尺寸
     */
    private fun getVideoCaptureSize(): Size? {
        // 选取第一个摄像头JPEG输出尺寸中宽度为640或720的最小尺寸
        val cameraIds = mCameraManager.cameraIdList
        // With no cameras the result is null, and openCamera falls back to default preview and
        // recorder settings.
        return if (cameraIds.isEmpty()) {
            null
        } else {
            // Always the first listed camera, whatever mIsBackCamera says.
            val cameraId = cameraIds[0]
            val characteristics = mCameraManager.getCameraCharacteristics(cameraId)
            characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            )?.getOutputSizes(ImageFormat.JPEG)?.filter {
                // For example, from 1280x720, 720x480 and 640x480, only the last two pass; their
                // areas are 345600 and 307200, so 640x480 is chosen. If none pass, minByOrNull
                // gives null.
                it.width == 640 || it.width == 720
            }?.minByOrNull { size -> size.width * size.height }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later asynchronous callbacks check _binding for null instead of using binding, which
        // would throw after this point.
        _binding = null
    }
}
