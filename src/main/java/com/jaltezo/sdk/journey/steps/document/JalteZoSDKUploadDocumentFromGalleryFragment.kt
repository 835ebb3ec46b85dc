/*
 * Lets the user pick a PDF or image, rejects files over the size limit, and otherwise passes the
 * file to the document view model for processing. Any failure or cancel pops this screen. onCreate
 * sets up the picker callback first, then registers observers on the document view model. The
 * observers turn navEvent into a back navigation, and retry and showError into dialogs. The picked
 * file's preview and URI are written to the activity-scoped journey view model, and the document
 * view model is built with that same journey instance.
 */
package com.jaltezo.sdk.journey.steps.document

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.jaltezo.common.Constants
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKMessages
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUploadHelper
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUtils

internal class JalteZoSDKUploadDocumentFromGalleryFragment: Fragment() {

    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    /**
     * The factory runs on first access, which happens inside callbacks and observeViewModel after
     * onCreate, so requireActivity() has an activity by then.
     */
    private val documentViewModel: JalteZoSDKDocumentViewModel by viewModels {
        JalteZoSDKDocumentViewModel.Factory(requireActivity().application, journeyViewModel, null)
    }

    private fun pickDocumentFromGallery(savedInstanceState: Bundle?) {
        JalteZoSDKFileUploadHelper().init(this)
            .fileTypes(
                arrayOf(
                    "application/pdf",
                    "image/jpeg",
                    "image/png",
                    "image/exif",
                )
            )
            .withCallback { isDelivered, data, responseCode ->
                if(isDelivered){

                    // The size check comes before any view model state is written, so a rejected
                    // file leaves the journey and document state unchanged.
                    val selectedFileUriSize = JalteZoSDKFileUtils.getFileSize(data!!.uri!!,requireActivity().contentResolver)
                    if(selectedFileUriSize > Constants.MAX_UPLOAD_FILE_SIZE_MB){

                        val ctx = requireContext()
                        val title = ctx.getWhiteLabelString(R.string.error)
                        // Dismissing this dialog posts PopUpEvent, which the navEvent observer
                        // turns into popBackStack.
                        ctx.showInfoDialog(
                            title,
                            ctx.getWhiteLabelString(R.string.image_size_gallery_accepted_msg),
                            callback = {
                                documentViewModel.navEvent.value = PopUpEvent()
                            }
                        )
                    }else {

                        // Confirmation is flagged before the preview, URI and processing steps
                        // below, for both PDFs and images.
                        documentViewModel.documentConfirm.isDocumentConfirm.value = true
                        // A PDF result gives no usable preview, so the bundled PDF icon becomes
                        // the journey preview and documentViewModel.currentBitmap is left as it
                        // was.
                        if(data.mimeType == Constants.MIME_TYPE_PDF) {
                            journeyViewModel.stepPreviewBitmap.value = BitmapFactory.decodeResource(requireActivity().resources, R.drawable.pdf_icn)
                        }
                        else{
                            documentViewModel.currentBitmap.value = data.bitmap
                            journeyViewModel.stepPreviewBitmap.value = data.bitmap
                        }

                        // The URI is stored in the journey before processing starts, so later
                        // steps can reach the original file.
                        journeyViewModel.stepGalleryImageURI.value = data.uri
                        documentViewModel.processUploadedImage(data)

                    }
                }else{
                    // A failed delivery without a response code is treated as a silent cancel: no
                    // dialog, just a back navigation.
                    if(responseCode != null) {

                        val ctx = requireContext()

                        val title = ctx.getWhiteLabelString(R.string.error)

                        // Only FILE_TYPE_NOT_SUPPORTED gets its own message. Any other code gets
                        // the generic backend error, read with getString rather than the
                        // white-label lookup.
                        val message = if(responseCode == JalteZoErrorCode.FILE_TYPE_NOT_SUPPORTED){
                            JalteZoSDKMessages.FILE_TYPE_NOT_SUPPORTED
                        }else{
                            getString(R.string.backend_error_submitting_step_msg)
                        }

                        ctx.showInfoDialog(
                            title,
                            message,
                            ctx.getWhiteLabelString(R.string.ok),
                            callback = {
                                documentViewModel.navEvent.value = PopUpEvent()
                            }
                        )

                    }else{
                        documentViewModel.navEvent.value = PopUpEvent()
                    }
                }
            }
            // A recreated fragment only takes the result of the picker that is already open.
            .apply { if (savedInstanceState == null) pickFile() }
    }

    private fun observeViewModel() {

        // Observers use the fragment itself as lifecycle owner, so they stay active from onCreate
        // until the fragment is destroyed.
        documentViewModel.navEvent.observe(this@JalteZoSDKUploadDocumentFromGalleryFragment) { navEvent ->
            if (navEvent is PopUpEvent) {
                findNavController().popBackStack()
            }
        }

        documentViewModel.retry.observe(this@JalteZoSDKUploadDocumentFromGalleryFragment){ retry ->

            val ctx = requireContext()

            // The body prefers the localized resource, then a non-blank raw message. For example,
            // a null resource with message " " gives an empty body.
            val body = if (retry.localizedMessage != null) {
                ctx.getWhiteLabelString(retry.localizedMessage)
            } else {
                retry.message?.takeIf { !it.isBlank() } ?: ""
            }

            // A forced retry shows a single retry button with no callback. A non-forced retry also
            // offers submit, whose lambda callback resubmits the last bitmap.
            if (retry.isForced) {
                val title = ctx.getWhiteLabelString(R.string.error)
                val retryTxt = ctx.getWhiteLabelString(R.string.retry)
                ctx.showInfoDialog(
                    title, body,
                    retryTxt,
                )

            } else {
                val title = ctx.getWhiteLabelString(R.string.confirmation)
                val retryTxt = ctx.getWhiteLabelString(R.string.retry)
                val submitTxt = ctx.getWhiteLabelString(R.string.submit)
                ctx.showConfirmationDialog(
                    title, body,
                    retryTxt, submitTxt,
                    null,
                    {
                        documentViewModel.submitLastBitmap()
                    }
                )

            }
        }

        documentViewModel.showError.observe(this@JalteZoSDKUploadDocumentFromGalleryFragment) { errorMessage ->
            val ctx = requireContext()
            val title = ctx.getWhiteLabelString(R.string.error)
            // The error dialog has no callback, so the screen stays open after it is dismissed.
            ctx.showInfoDialog(
                title,
                errorMessage
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every onCreate, including recreation with saved state, and before the observers
        // are registered; the picker opens only on the first.
        pickDocumentFromGallery(savedInstanceState)
        // Registered after the picker is set up, which is safe because no results arrive until
        // onCreate has returned.
        observeViewModel()
    }

}
