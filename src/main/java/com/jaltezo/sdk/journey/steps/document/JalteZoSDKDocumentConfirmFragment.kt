/*
 * Shows a captured or picked document image for the user to confirm, and turns the document view
 * model's events into navigation and dialogs. The journey view model is shared at activity scope
 * and supplies the preview bitmap, the image source and the gallery URI. The document view model
 * belongs to this fragment and is built from that journey view model. The binding is inflated in
 * onCreateView before onViewCreated attaches the observers, and every observer is tied to
 * viewLifecycleOwner. A retry event either forces a retry or lets the user submit the last bitmap
 * instead.
 */
package com.jaltezo.sdk.journey.steps.document

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jaltezo.common.Constants
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.databinding.FragmentDocumentConfirmJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel

internal class JalteZoSDKDocumentConfirmFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentDocumentConfirmJaltezoSdkBinding
    /**
     * Activity-scoped, so this fragment sees the same instance and state as the other fragments of
     * the host activity.
     */
    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    /**
     * The factory lambda runs lazily on first access, so requireActivity succeeds only once the
     * fragment is attached; the resulting view model lives for this fragment only.
     */
    private val documentViewModel: JalteZoSDKDocumentViewModel by viewModels(factoryProducer = {
        JalteZoSDKDocumentViewModel.Factory(
            requireActivity().application,
            journeyViewModel,
            null
        )
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_document_confirm_jaltezo_sdk,
            container,
            false
        )
        binding.viewModel = documentViewModel
        // Needed so LiveData referenced from the layout updates the views, and stops doing so when
        // the view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation; observers from an earlier view are removed with that view's
        // lifecycle.
        observeViewModelEvents()
        observePreviewBitmap()
        TraceLog("Confirm Image", "JalteZoSDKDocumentConfirmFragment")
    }

    private fun observePreviewBitmap() {
        journeyViewModel.stepPreviewBitmap.observe(viewLifecycleOwner) { previewBitmap ->
            showScannedImage(previewBitmap)
        }
    }

    private fun showScannedImage(scannedBitmap: Bitmap?) {
        // A null bitmap does nothing, leaving whatever image is already shown.
        scannedBitmap?.let {
            // Gallery images are shown from their URI, except PDFs which fall back to the rendered bitmap
            val bitmapImage: Any? = if (journeyViewModel.stepImageSource.value == Step.StepState.Gallery) {
                val galleryUri = journeyViewModel.stepGalleryImageURI.value
                when {
                    // A gallery source without a URI loads null rather than falling back to the
                    // bitmap.
                    galleryUri == null -> null
                    // getType can return null for an unknown type, which is not the PDF MIME type,
                    // so the URI is loaded in that case.
                    requireActivity().contentResolver.getType(galleryUri) != Constants.MIME_TYPE_PDF -> galleryUri
                    else -> scannedBitmap
                }
            } else {
                scannedBitmap
            }
            // Memory and disk caching are both off, so each load decodes the current model again
            // instead of reusing an earlier result for the same URI.
            Glide.with(this)
                .load(bitmapImage)
                .fitCenter()
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.color.activity_background)
                .error(R.color.white)
                .into(binding.documentScannedImage)
        }
    }

    private fun observeViewModelEvents() {

        documentViewModel.navEvent.observe(viewLifecycleOwner) { navEvent ->
            handleNavEvent(navEvent)
        }

        documentViewModel.retry.observe(viewLifecycleOwner) { retry ->
            showRetryDialog(retry)
        }

        documentViewModel.showError.observe(viewLifecycleOwner) { errorMessage ->
            showErrorDialog(errorMessage)
        }

    }

    private fun handleNavEvent(event: NavEvent) {
        // Only PopUpEvent is handled; any other NavEvent is ignored.
        when (event) {
            is PopUpEvent -> {
                // Navigate back
                findNavController().popBackStack()
            }
        }
    }

    private fun showErrorDialog(message: String) {

        requireContext().showInfoDialog(
            title = requireContext().getWhiteLabelString(R.string.error),
            message = message
        )

    }

    private fun showRetryDialog(retry: StepRetry) {

        // Stays empty when the retry has neither a localized nor a non-blank message.
        var retryMessage = ""

        // The localized resource wins over the plain message, so a retry that carries both shows
        // only the localized string.
        if (retry.localizedMessage != null) {
            retryMessage = requireContext().getWhiteLabelString(retry.localizedMessage)
        } else if (!retry.message.isNullOrBlank()) {
            retryMessage = retry.message
        }

        // A forced retry offers only a retry action. Otherwise the user can choose between
        // retrying and submitting the image that was already taken.
        if (retry.isForced) {
            requireContext().showInfoDialog(
                title = requireContext().getWhiteLabelString(R.string.error),
                message = retryMessage,
                actionLabel = requireContext().getWhiteLabelString(R.string.retry)
            )
        } else {
            requireContext().showConfirmationDialog(
                title = requireContext().getWhiteLabelString(R.string.confirmation),
                message = retryMessage,
                confirmLabel = requireContext().getWhiteLabelString(R.string.retry),
                cancelLabel = requireContext().getWhiteLabelString(R.string.submit),
                confirmCallback = null,
                cancelCallback = {
                    documentViewModel.submitLastBitmap()
                }
            )
        }

    }

}
