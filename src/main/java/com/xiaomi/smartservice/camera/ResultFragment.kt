/*
 * Shows a captured image or video whose path and kind arrive in the fragment arguments, then lets
 * the user discard it or accept it. Images load through Glide, and videos play in a VideoView that
 * starts once the player is prepared. Back deletes the file on an RxJava IO thread and then pops
 * the back stack on the main thread. Done hands the path and type back to
 * ImageVideoCaptureActivity as RESULT_OK and finishes it. The view binding is only valid between
 * onCreateView and onDestroyView.
 */
package com.xiaomi.smartservice.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.xiaomi.smartservice.camera.databinding.FragmentResultBinding
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class ResultFragment : Fragment() {

    private var _binding: FragmentResultBinding? = null
    /**
     * Throws if read outside the window between onCreateView and onDestroyView, when _binding is
     * null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentResultBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filePath = arguments?.getString(ARG_FILE_PATH)
        val type = arguments?.getString(ARG_TYPE)
        // With a missing path or type, neither button gets a listener, so back and done do
        // nothing.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(type)) {
            return
        }
        // A type other than "image" or "video" leaves both views as the layout sets them, but the
        // buttons are still wired.
        if (type == ARG_TYPE_IMAGE) {
            binding.mPreviewImage.visibility = View.VISIBLE
            binding.mVideoView.visibility = View.GONE
            if (!TextUtils.isEmpty(filePath)) {
                Glide.with(requireContext()).load(filePath).into(binding.mPreviewImage)
            }
        } else if (type == ARG_TYPE_VIDEO) {
            binding.mPreviewImage.visibility = View.GONE
            binding.mVideoView.visibility = View.VISIBLE
            binding.mVideoView.setVideoPath(filePath)
            binding.mVideoView.requestFocus()
            adaptVideoViewSize()
        }
        binding.mPreviewBack.setOnClickListener {
            // filePath cannot be null here because of the early return above; the back stack pops
            // only after the delete has run off the main thread.
            Observable.just(filePath!!)
                .doOnNext { deleteFile(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    fragmentManager?.popBackStack()
                }
        }
        binding.mPreviewDone.setOnClickListener {
            val resultData = Intent()
            resultData.putExtra("path", filePath)
            resultData.putExtra("type", type)
            val activity = requireActivity()
            // Under any other host activity, done does nothing.
            if (activity is ImageVideoCaptureActivity) {
                activity.setResult(Activity.RESULT_OK, resultData)
                activity.finish()
            }
        }
    }

    /**
     * Once the player is prepared, the view's layout height is set to the video's height in pixels
     * and playback starts; without this listener the video would not start.
     */
    private fun adaptVideoViewSize() {
        val videoView = binding.mVideoView
        videoView.setOnPreparedListener { mp ->
            val videoHeight = mp.videoHeight
            videoView.layoutParams.height = videoHeight
            videoView.start()
        }
    }

    private fun deleteFile(filePath: String) {
        // An empty path or a missing file is a no-op, and the result of delete is ignored.
        if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /**
         * Argument keys for the bundle; the done result uses the literal extras "path" and "type"
         * instead.
         */
        const val ARG_FILE_PATH = "filePath"
        const val ARG_TYPE = "type"
        const val ARG_TYPE_IMAGE = "image"
        const val ARG_TYPE_VIDEO = "video"
    }
}
