package com.jaltezo.sdk.journey.steps.userCorrection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.jaltezo.common.log.Log
import com.jaltezo.sdk.R
import com.jaltezo.sdk.databinding.FragmentUserCorrectionJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel

/**
 * Shows the correction form in a WebView and ends the step once the form reports it was submitted.
 */
class JalteZoSDKUserCorrectionFragment: Fragment() {
    lateinit var binding: FragmentUserCorrectionJaltezoSdkBinding
    /**
     * Shared with the activity, so the step result outlives this fragment after it pops itself.
     */
    private val viewModel by activityViewModels<JalteZoSDKJourneyViewModel>()
    private val args by navArgs<JalteZoSDKUserCorrectionFragmentArgs>()
    // The submitted page may report itself finished more than once; the step ends on the first.
    private var submitted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_user_correction_jaltezo_sdk, container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The client is set before loadUrl so the first page load already reaches onPageFinished.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.recordMethod()
                // The form redirects to a "submitted" page once the user has finished
                if (!submitted && url?.contains("submitted", ignoreCase = true) == true) {
                    submitted = true
                    // The step is processed before popping, while the fragment is still attached
                    // and can reach its NavController.
                    viewModel.processUserCorrectionStep()
                    // As the confirm screens do: the next step shows once it is in.
                    viewModel.processNextStep()
                    findNavController().popBackStack()
                }
                super.onPageFinished(view, url)
            }
        }

        // A missing or null formUrl has already thrown in fromBundle, so this is never null.
        binding.webView.loadUrl(args.formUrl)
    }
}
