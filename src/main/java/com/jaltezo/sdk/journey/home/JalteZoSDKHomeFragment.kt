/*
 * Shows the current journey step's image, bound to a view model held at activity scope. Each
 * change to the step image URL is loaded with Glide. While a step is loading, a local preview
 * replaces it. For gallery picks the preview is the chosen file's URI; in all other cases it is
 * the captured bitmap. Both observers follow the view lifecycle, so they stop when the view is
 * destroyed.
 */
package com.jaltezo.sdk.journey.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jaltezo.common.Constants
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentHomeJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel

class JalteZoSDKHomeFragment : Fragment() {

    private val viewModel by activityViewModels<JalteZoSDKJourneyViewModel>()
    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var binding: FragmentHomeJaltezoSdkBinding
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home_jaltezo_sdk, container, false)
        binding.viewModel = viewModel
        // Lets layout expressions observe LiveData only while the view exists.
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.stepImageUrl.observe(viewLifecycleOwner) { stepImageUrl ->
            TraceLog("navEvent.stepType", "333666 stepImageUrl 3333" )

            // Glide is bound to this fragment, so pending loads end with its lifecycle.
            Glide.with(this)
                .load(stepImageUrl)
                .fitCenter()
                .disallowHardwareConfig()
                .placeholder(R.color.activity_background)
                .error(R.color.white)
                .into(binding.stepImage)
        }

        viewModel.stepPreviewBitmap.observe(viewLifecycleOwner) { previewBitmap ->
            // The preview is only shown while the current step is loading
            if (viewModel.isLoading.value == true) {
                // Starts as the bitmap. For gallery sources it becomes the URI unless the file is
                // a PDF, or null when no URI is set.
                var model: Any? = previewBitmap
                if (viewModel.stepImageSource.value == Step.StepState.Gallery) {
                    val uri = viewModel.stepGalleryImageURI.value
                    if (uri != null){
                        val mimeType = requireActivity().contentResolver.getType(uri)
                        // A PDF cannot be shown by Glide, so the bitmap preview is kept
                        if (mimeType != Constants.MIME_TYPE_PDF) {
                            model = uri
                        }
                    }
                    else {
                        model = null
                    }
                }
                // Both caches are skipped, so a new preview under the same URI is reloaded instead
                // of served stale.
                Glide.with(this)
                    .load(model)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.color.activity_background)
                    .error(R.color.white)
                    .into(binding.stepImage)
            }
        }
    }


}
