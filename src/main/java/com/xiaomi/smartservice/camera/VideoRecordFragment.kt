/*
 * Records video from the back camera with CameraX into an mp4 in the app cache directory, with a
 * live preview, a torch toggle and an elapsed-seconds hint. onViewCreated wires the buttons and
 * calls startPreview, which binds preview, image capture and video capture to the fragment
 * lifecycle once the camera provider is ready. The record button alternates startRecordVideo and
 * stopRecordVideo, tracked by mIsRecording, while a CountDownTimer updates the hint and stops
 * recording at a size or time limit. When CameraX finalizes a recording, the event consumer
 * deletes the file after an error or a too-short take, or passes it to
 * ImageVideoCaptureActivity.showCaptureResult. Camera callbacks and timer ticks run on the main
 * thread, so the shared flags are only touched there.
 */
package com.xiaomi.smartservice.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Range
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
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
import com.xiaomi.smartservice.camera.databinding.FragmentVideoRecordBinding
import java.io.File

class VideoRecordFragment : Fragment() {

    private var _binding: FragmentVideoRecordBinding? = null
    private val binding get() = _binding!!

    /**
     * Lazy, so the first access (in startPreview's listener) needs the fragment attached to a
     * context.
     */
    private val mCameraManager: CameraManager by lazy {
        requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * These use cases stay null until the provider future completes; if binding fails they remain
     * null and recording, torch and stop calls become no-ops.
     */
    private var mCameraProvider: ProcessCameraProvider? = null
    private var mPreview: Preview? = null
    private var mImageCapture: ImageCapture? = null
    private var mVideoCapture: VideoCapture<Recorder>? = null
    private var mRecording: Recording? = null
    private var mCamera: Camera? = null

    private var mTimer: CountDownTimer? = null

    private var mIsRecording = false // 是否在录制视频

    // 视频录制时间太短时，拍摄结束后不回调视频预览页面
    private var mIsVideoTooShort = false

    private var mIsTorchOn = false // 是否打开闪光灯

    /**
     * Output file of the current recording, replaced on each start and read by the size check,
     * clearCacheFile and onVideoSaved.
     */
    private var mVideoCacheFile: File? = null

    private var mStartRecordTime: Long = 0 // 记录开始录制的时间点

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVideoRecordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.mBackBtn.setOnClickListener {
            if (activity != null && !activity?.isDestroyed!!) {
                activity?.finish()
            }
        }
        binding.mFlashBtn.setOnClickListener {
            mIsTorchOn = !mIsTorchOn
            // mCamera is null before binding completes; the call is then skipped while the flag
            // and icon still toggle.
            mCamera?.cameraControl?.enableTorch(mIsTorchOn)
            binding.mFlashBtn.setImageResource(
                if (mIsTorchOn) R.mipmap.ic_flash_on else
                    R.mipmap.ic_flash_off
            )
        }
        binding.mRecordBtn.setOnClickListener {
            if (!mIsRecording) {
                mIsRecording = true
                mStartRecordTime = System.currentTimeMillis()

                startRecordVideo(requireContext())
            } else {
                // Stopping 800 ms after the start marks the take as too short; exactly 1000 ms
                // also counts, because the test is <=. The flag must be set before stopRecordVideo
                // so the Finalize event sees it.
                if (System.currentTimeMillis() - mStartRecordTime <= 1 * 1000) {
                    mIsVideoTooShort = true
                    toast("拍摄时间不足1秒")
                }
                mIsRecording = false
                stopRecordVideo()
            }
        }

        startPreview()
    }

    private fun startPreview() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main executor, so binding and view access happen on the main
        // thread.
        cameraProviderFuture.addListener({
            try {
                // The size is read from the first id in CameraManager's list, while binding below
                // uses the default back camera.
                val videoCaptureSize = getVideoCaptureSize()

                mCameraProvider = cameraProviderFuture.get()
                // With no 640- or 720-wide size found, preview and recorder fall back to CameraX
                // defaults.
                mPreview = if (videoCaptureSize == null) {
                    Preview.Builder().build()
                } else {
                    Preview.Builder()
                        .setTargetResolution(videoCaptureSize)
                        .build()
                }
                mImageCapture = ImageCapture.Builder().build()

                // COMPATIBLE makes PreviewView render through a TextureView; FIT_CENTER shows the
                // whole frame inside the view.
                binding.mPreviewView.implementationMode =
                    PreviewView.ImplementationMode.COMPATIBLE
                binding.mPreviewView.scaleType = PreviewView.ScaleType.FIT_CENTER

                // Recorder picks its size by quality: SD (480p) is the 640/720-wide size.
                mVideoCapture = if (videoCaptureSize == null) {
                    VideoCapture.Builder(Recorder.Builder()
                        .setTargetVideoEncodingBitRate(RECORD_VIDEO_BIT_RATE)
                        .build())
                        .setTargetFrameRate(Range(RECORD_VIDEO_FRAME_RATE, RECORD_VIDEO_FRAME_RATE))
                        .build()
                } else {
                    // If SD is not available, the fallback tries qualities above SD first, then
                    // below it; the frame rate is pinned to a fixed 10-10 range.
                    VideoCapture.Builder(Recorder.Builder()
                        .setTargetVideoEncodingBitRate(RECORD_VIDEO_BIT_RATE)
                        .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                        .build())
                        .setTargetFrameRate(Range(RECORD_VIDEO_FRAME_RATE, RECORD_VIDEO_FRAME_RATE))
                        .build()
                }
                // Unbind before rebinding
                mCameraProvider?.unbindAll()

                // Bind use cases to camera
                mCamera = mCameraProvider?.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA,
                    mPreview, mImageCapture, mVideoCapture
                )
                mPreview?.setSurfaceProvider(binding.mPreviewView.surfaceProvider)
            } catch (e: Exception) {
                // Any failure while getting the provider or binding is only printed.
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun startRecordVideo(context: Context) {
        // Runs on the main thread because it is only called from the record button's click
        // listener.
        binding.mRecordBtn.toggleRecording()

        mIsRecording = true
        // Cleared so a short-take flag from the previous recording does not carry into this one.
        mIsVideoTooShort = false

        val cacheDirectory = context.cacheDir.absolutePath
        // Produces a path such as <cacheDir>/video-<current millis>.mp4, so each recording gets a
        // new file.
        val videoFilePath = cacheDirectory + File.separator + "video-" + System.currentTimeMillis() + ".mp4"

        mVideoCacheFile = File(videoFilePath)
        val outputFileOptions = FileOutputOptions.Builder(mVideoCacheFile!!).build()

        // Callbacks run on the main thread.
        mRecording = mVideoCapture?.output?.prepareRecording(context, outputFileOptions)?.withAudioEnabled()?.start(
            ContextCompat.getMainExecutor(context),
            object : Consumer<VideoRecordEvent> {
                override fun accept(event: VideoRecordEvent) {
                    // Only Finalize is handled; it arrives once per recording after stop or after
                    // an error, so start and status events are ignored.
                    if (event !is VideoRecordEvent.Finalize) return
                    // When there is no cause, the message falls back to "error <code>".
                    if (event.hasError()) onError(event.error, event.cause?.message ?: "error ${event.error}", event.cause)
                    else onVideoSaved(event.outputResults)
                }

                fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                    toast("录制视频出错：$message")
                    clearCacheFile()
                    // The file is deleted first, and stopRecordVideo is skipped once the fragment
                    // is detached or its activity is destroyed.
                    if (activity == null || activity?.isDestroyed!! ||
                        !isAdded
                    ) {
                        return
                    }
                    activity?.runOnUiThread(::stopRecordVideo)
                }

                fun onVideoSaved(outputFileResults: OutputResults) {
                    // A too-short recording or a host other than ImageVideoCaptureActivity gets no
                    // preview, and a too-short recording's file is deleted.
                    if (mIsVideoTooShort) clearCacheFile()
                    if (mIsVideoTooShort || activity !is ImageVideoCaptureActivity) {
                        return
                    }
                    val captureActivity = activity as ImageVideoCaptureActivity
                    if (captureActivity.isDestroyed || !isAdded) {
                        return
                    }
                    captureActivity.runOnUiThread {
                        captureActivity.showCaptureResult(mVideoCacheFile!!, "video")
                    }
                }
            })

        // Ticks every 50 ms for at most 100 s, when the recording stops; every 20th tick is one
        // second, so count 60 shows "3s".
        mTimer = object : CountDownTimer(100000L, 50) {
            var count = 0
            override fun onTick(millisUntilFinished: Long) {
                // Stops ticking once the view is gone, since binding would throw.
                if (_binding == null) {
                    cancel()
                    return
                }
                count++
                if (count % 20 == 0) {
                    val hintText = binding.mHintText
                    hintText.post {
                        hintText.text = "${count / 20}s"
                    }
                    val file = mVideoCacheFile
                    // The size is checked only once per second against 50 MiB (52,428,800 bytes),
                    // so the file can grow past the limit before recording stops.
                    if (file != null && file.length() >= MAX_VIDEO_RECORD_FILE_SIZE) {
                        stopRecordVideo()
                    }
                }
            }

            override fun onFinish() {
                // Reached after 100 s; stopRecordVideo already cancels the timer and clears
                // mTimer, so the next two lines repeat that work.
                stopRecordVideo()
                cancel()
                mTimer = null
            }
        }
        mTimer?.start()
    }

    private fun stopRecordVideo() {
        binding.mRecordBtn.toggleRecording()

        mIsRecording = false

        // Stopping is asynchronous: the Finalize event that follows decides between preview and
        // deletion.
        mRecording?.stop()

        mTimer?.cancel()
        mTimer = null
        val hintText = binding.mHintText
        hintText.post {
            // Posted to the view so the hint clears after any pending "Ns" update posted by a
            // tick.
            hintText.text = ""
        }
    }

    /**
     * 获取视频录制支持的分辨率：宽为640或720中面积最小的，若都不支持则自适应
     */
    private fun getVideoCaptureSize(): Size? {
        // Among the JPEG output sizes, only 640- or 720-wide sizes are kept, and the smallest area
        // wins. For example, 640x480 (307,200) beats 720x480 (345,600) and 720x1280, while
        // 1920x1080 is ignored; on equal areas the first size listed wins.
        var videoCaptureSize: Size? = null
        val cameraIdList = mCameraManager.cameraIdList
        if (cameraIdList.isNotEmpty()) {
            val cameraId = cameraIdList[0]
            val characteristics = mCameraManager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputSizes = map?.getOutputSizes(ImageFormat.JPEG)
            if (outputSizes != null && outputSizes.isNotEmpty()) {
                val mList = mutableListOf<Size>()
                outputSizes.forEach { size ->
                    if (size.width == 640 || size.width == 720) {
                        mList.add(size)
                    }
                }
                if (mList.isNotEmpty()) {
                    videoCaptureSize = mList.minByOrNull { size ->
                        size.width * size.height
                    }
                }
            }
        }
        return videoCaptureSize
    }

    private fun toast(msg: String) {
        // Can be called from any thread; the toast is shown on the UI thread and skipped when
        // there is no live activity.
        if (activity == null || activity?.isDestroyed!!) {
            return
        }
        activity?.runOnUiThread {
            Toast.makeText(activity!!, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearCacheFile() {
        // The delete result is ignored, and mVideoCacheFile still points at the removed path.
        if (mVideoCacheFile?.exists() == true) {
            mVideoCacheFile?.delete()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment outlives its view, so the binding is dropped here; the timer checks
        // _binding and the click listeners go away with the view.
        _binding = null
    }

    companion object {
        private const val MAX_VIDEO_RECORD_FILE_SIZE = 50 * 1024 * 1024 // 设置最大能录制的视频大小
        /**
         * 1,048,576 bits per second, passed to the Recorder as its target encoding bit rate.
         */
        private const val RECORD_VIDEO_BIT_RATE = 1048576 // 录制视频的比特率
        private const val RECORD_VIDEO_FRAME_RATE = 10 // 录制视频的帧率
    }
}
