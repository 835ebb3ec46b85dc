/*
 * Lets the user pick a gallery image as the selfie and passes it to the selfie view model for
 * processing. The picker callback checks the file size, stores the bitmap and URI in the selfie
 * and journey view models, then starts processing. An oversized file, a failed pick or a cancelled
 * pick instead ends in a PopUpEvent. Observers on the selfie view model close the dialog on that
 * event and show retry or error dialogs. A non-forced retry can also submit the last stored
 * bitmap.
 */
package com.jaltezo.sdk.journey.steps.selfie

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.jaltezo.common.Constants
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUploadHelper
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUtils

class JalteZoSDKUploadSelfieFromGalleryFragment : DialogFragment() {

    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    /**
     * The factory receives the activity-scoped journey view model, so this fragment-scoped selfie
     * view model works on the same journey state.
     */
    private val selfieViewModel: JalteZoSDKSelfieViewModel by viewModels { JalteZoSDKSelfieViewModel.Factory(requireActivity().application, journeyViewModel, null) }

    /**
     * Only a PopUpEvent is acted on, by popping this destination off the navigation back stack;
     * every other NavEvent is ignored.
     */
    private fun handleNavEvent(event: NavEvent) {
        when (event) {
            is PopUpEvent -> {
                findNavController().popBackStack()
                return
            }
            else -> return
        }
    }

    private fun showRetryDialog(retry: StepRetry) {

        // A localized message wins, then a non-blank raw message, otherwise the dialog shows an
        // empty string.
        val retryMessage = when {
            retry.localizedMessage != null -> requireContext().getWhiteLabelString(retry.localizedMessage)
            retry.message.isNullOrBlank() == false -> retry.message!!
            else -> ""
        }

        // A forced retry offers only a retry action; otherwise a confirmation dialog also offers a
        // submit label, and its one callback submits the last bitmap.
        if (retry.isForced == true) {
            requireContext().showInfoDialog(
                requireContext().getWhiteLabelString(R.string.error),
                message = retryMessage,
                actionLabel = requireContext().getWhiteLabelString(R.string.retry))
        } else {
            val title = requireContext().getWhiteLabelString(R.string.confirmation)
            requireContext().showConfirmationDialog(
                title = title,
                message = retryMessage,
                confirmLabel = requireContext().getWhiteLabelString(R.string.retry),
                cancelLabel = requireContext().getWhiteLabelString(R.string.submit),
                null,
                { selfieViewModel.submitLastBitmap() }
            )
        }
    }

    private fun showErrorDialog(error: String) {
        requireContext().showInfoDialog(
            title = requireContext().getWhiteLabelString(R.string.error),
            message = error
        )
    }

    private fun openGalleryPicker(savedInstanceState: Bundle?) {
        JalteZoSDKFileUploadHelper().init(this).fileTypes(arrayOf("image/*")).withCallback { success, result, errorCode ->
            if (success) {
                // A successful result must carry both a URI and a bitmap, or the non-null
                // assertions throw here.
                val uri = result!!.uri!!
                // Images larger than 4 MB are rejected
                if (JalteZoSDKFileUtils.getFileSize(uri, requireActivity().contentResolver) > Constants.MAX_UPLOAD_FILE_SIZE_MB) {
                    // Closing this dialog posts a PopUpEvent, which dismisses the fragment through
                    // handleNavEvent.
                    requireContext().showInfoDialog(
                        title = requireContext().getWhiteLabelString(R.string.error),
                        message = requireContext().getWhiteLabelString(R.string.image_size_gallery_accepted_msg),
                        callback = { selfieViewModel.navEvent.value = PopUpEvent() }
                    )
                } else {
                    // The image is stored before processing, so a later submitLastBitmap or
                    // journey step sees it.
                    selfieViewModel.currentBitmap.value = result.bitmap
                    journeyViewModel.stepGalleryImageURI.value = result.uri
                    selfieViewModel.processUploadedImage(result.bitmap!!)
                }
            } else {
                // The errorCode is not used; any failure or cancellation simply closes the dialog.
                selfieViewModel.navEvent.value = PopUpEvent()
            }
        }.apply { if (savedInstanceState == null) pickFile() }
    }

    private fun observeViewModel() {

        // The fragment itself is the lifecycle owner, so these observers stop when it is
        // destroyed.
        selfieViewModel.navEvent.observe(this) { handleNavEvent(it) }
        selfieViewModel.retry.observe(this) { showRetryDialog(it) }

        selfieViewModel.showError.observe(this) { showErrorDialog(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The picker opens before the observers attach, and only on the first onCreate: a
        // recreated fragment takes the result of the one already open. LiveData still delivers
        // the latest value to each observer once it becomes active.
        openGalleryPicker(savedInstanceState)
        observeViewModel()
    }
}
