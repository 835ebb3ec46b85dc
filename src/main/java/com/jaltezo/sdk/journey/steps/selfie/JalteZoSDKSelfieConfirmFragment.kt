/*
 * Shows the captured selfie for the user to confirm and reacts to what the selfie view model
 * reports. The preview image comes from the activity-scoped journey view model, which the
 * fragment-scoped selfie view model also receives through its factory, so both work on the same
 * journey state. The binding must exist before the observers run, because they write into its
 * image view. Pop-up navigation events close this screen, retry events open a retry dialog and
 * error events open an error dialog.
 */
package com.jaltezo.sdk.journey.steps.selfie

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
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.databinding.FragmentSelfieConfirmJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel

class JalteZoSDKSelfieConfirmFragment : Fragment() {

    // ── State ────────────────────────────────────────────────────────────────

    lateinit var binding: FragmentSelfieConfirmJaltezoSdkBinding

    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    /**
     * The factory hands the activity-scoped journey view model to the selfie view model; its third
     * argument is passed as null.
     */
    private val selfieViewModel: JalteZoSDKSelfieViewModel by viewModels {
        JalteZoSDKSelfieViewModel.Factory(
            requireActivity().application,
            journeyViewModel,
            null
        )
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Assigned here, before onViewCreated registers the observers that use
        // binding.documentScannedImage.
        binding = DataBindingUtil
            .inflate(inflater, R.layout.fragment_selfie_confirm_jaltezo_sdk, container, false)
        binding.viewModel = selfieViewModel
        // Lets LiveData bound in the layout update only while this fragment's view exists.
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        observeViewModels()
        observePreviewBitmap()

        TraceLog("Confirm Image", "JalteZoSDKDocumentConfirmFragment")
    }

    // ── Observers ────────────────────────────────────────────────────────────

    private fun observePreviewBitmap() {
        journeyViewModel.stepPreviewBitmap.observe(viewLifecycleOwner) { bitmap ->
            loadPreviewImage(bitmap)
        }
    }

    private fun observeViewModels() {
        selfieViewModel.navEvent.observe(viewLifecycleOwner) { event -> handleNavEvent(event) }

        selfieViewModel.retry.observe(viewLifecycleOwner) { retry -> showRetryDialog(retry) }

        selfieViewModel.showError.observe(viewLifecycleOwner) { error -> showErrorDialog(error) }
    }

    private fun loadPreviewImage(bitmap: Bitmap?) {
        // A null bitmap loads nothing, so the previous image stays. In Gallery mode the bitmap
        // still has to be non-null to start a load.
        bitmap?.let {
            // Disk and memory caching are off, so each new capture is loaded fresh and not served
            // from an earlier cached image.
            Glide.with(this)
                .load(
                    if (journeyViewModel.stepImageSource.value == Step.StepState.Gallery) {
                        // For a Gallery source the stored URI is loaded, and the observed bitmap
                        // only triggers the load.
                        journeyViewModel.stepGalleryImageURI.value
                    } else
                        bitmap
                )
                .fitCenter()
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.color.activity_background)
                .error(R.color.white)
                .into(binding.documentScannedImage)
        }
    }

    // ── Nav Event Handler ────────────────────────────────────────────────────

    private fun handleNavEvent(event: NavEvent) {
        // Only PopUpEvent acts, by popping this fragment off the back stack; other events are
        // ignored.
        when (event) {
            is PopUpEvent -> findNavController().popBackStack()
            else -> Unit
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────────────

    private fun showRetryDialog(retry: StepRetry) {
        // Precedence is localizedMessage, then a non-blank message, then an empty string. For
        // example, a null localizedMessage with message "  " gives "".
        val description =
            if (retry.localizedMessage != null)
                requireContext().getWhiteLabelString(retry.localizedMessage)
            else if (retry.message != null && retry.message.isNotBlank())
                retry.message
            else
                ""
        // A forced retry gives only an info dialog with a retry button. Otherwise a confirmation
        // dialog offers both retry, which has no action, and submit.
        if (retry.isForced) {
            requireContext().showInfoDialog(
                requireContext().getWhiteLabelString(R.string.error),
                description,
                requireContext().getWhiteLabelString(R.string.retry)
            )
        } else {
            requireContext().showConfirmationDialog(
                requireContext().getWhiteLabelString(R.string.confirmation),
                description,
                requireContext().getWhiteLabelString(R.string.retry),
                requireContext().getWhiteLabelString(R.string.submit),
                null,
                {
                    // Submit keeps the user's current selfie by resending the last bitmap instead
                    // of retaking it.
                    selfieViewModel.submitLastBitmap()
                }
            )
        }
    }

    /**
     * The error text is shown as received, under a localized error title.
     */
    private fun showErrorDialog(error: String) {
        requireContext().showInfoDialog(
            requireContext().getWhiteLabelString(R.string.error),
            error
        )
    }

}
