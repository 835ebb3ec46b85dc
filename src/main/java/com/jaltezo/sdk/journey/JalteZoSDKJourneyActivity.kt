/*
 * Runs the SDK journey as one screen whose navigation host swaps step screens, all driven by
 * LiveData on the view model. onCreate subscribes to three streams. Try-again flags cancel the
 * pending confirm request. Navigation events map a step type and state to a destination, or close
 * the screen. Remote errors open a dialog whose follow-up action restarts the journey or retries
 * the step. Only in dynamic mode does onCreate start a step itself, taken from the launching
 * intent's "stepId" extra, and back presses on capture or confirm screens go through a restart
 * confirmation.
 */
package com.jaltezo.sdk.journey

import android.os.Bundle
import androidx.activity.viewModels
import androidx.navigation.findNavController
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.common.JalteZoSDKBaseActivity
import com.jaltezo.sdk.data.RemoteJalteZoRepository
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKMessages
import com.jaltezo.sdk.data.models.NextCorrectiveAction
import com.jaltezo.sdk.data.models.RemoteError
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.ExitNavEvent
import com.jaltezo.sdk.journey.common.JourneyMode
import com.jaltezo.sdk.journey.common.StepNavEvent
import com.jaltezo.sdk.journey.home.JalteZoSDKHomeFragmentDirections

internal class JalteZoSDKJourneyActivity : JalteZoSDKBaseActivity() {
    /**
     * Built lazily by the Factory on first access, which is the first observe call in onCreate,
     * with the application and a new remote repository.
     */
    private val viewModel: JalteZoSDKJourneyViewModel by viewModels {
        JalteZoSDKJourneyViewModel.Factory(
            application,
            RemoteJalteZoRepository()
        )
    }

    private fun onTryAgainChanged(isTryAgain: Boolean) {
        TraceLog("navEvent.stepType", "bbb333 isTryAgain $isTryAgain")
        // Only a true flag cancels the request; false is just logged.
        if (isTryAgain) {
            viewModel.stepConfirm.cancelCurrentRequest()
        }
    }

    private fun handleNavEvent(navEvent: NavEvent) {
        when (navEvent) {
            is StepNavEvent -> {
                TraceLog("navEvent.stepType", "steps ${navEvent.stepType}")
                // The confirm state is reset on every step event, before a destination is chosen.
                viewModel.stepConfirm.init()
                when (navEvent.stepType) {
                    Step.StepType.Document -> {
                        // The first argument picks the screen: args [Gallery] opens
                        // upload_document, while an empty list or any unlisted value falls back to
                        // scan_document.
                        findNavController(R.id.journey_nav_host).navigate(
                            when (navEvent.args.firstOrNull()) {
                                Step.StepState.Camera -> R.id.scan_document
                                Step.StepState.Gallery -> R.id.upload_document
                                Step.StepState.Confirm -> R.id.confirm_document
                                else -> R.id.scan_document
                            }
                        )
                    }

                    Step.StepType.Selfie -> {
                        // Same mapping as documents: an empty list or any unlisted value opens
                        // take_selfie.
                        findNavController(R.id.journey_nav_host).navigate(
                            when (navEvent.args.firstOrNull()) {
                                Step.StepState.Camera -> R.id.take_selfie
                                Step.StepState.Gallery -> R.id.upload_selfie
                                Step.StepState.Confirm -> R.id.selfie_confirm
                                else -> R.id.take_selfie
                            }
                        )
                    }

                    Step.StepType.UserCorrection -> {
                        // args[0] is turned into a string for the form; unlike the branches above,
                        // an empty args list throws here.
                        findNavController(R.id.journey_nav_host).navigate(
                            JalteZoSDKHomeFragmentDirections.fillForm(
                                navEvent.args[0].toString()
                            )
                        )
                    }

                    else -> {
                        // finish journey success
                        try {
                            // Every other step type ends the journey as a success; an
                            // uninitialized journeyInfo is caught so the screen still closes.
                            JalteZo.journeyCallback?.onJourneyCompleted(JalteZo.journeyInfo, true)
                        } catch (e: UninitializedPropertyAccessException) {
                            // journey info not initialized; finish anyway
                        }
                        finish()
                    }
                }
            }

            is PopUpEvent -> {
                // Steps back one screen in the journey graph, used for recapture and retry.
                findNavController(R.id.journey_nav_host).popBackStack()
            }

            is ExitNavEvent -> {
                finish()
            }
        }
    }

    private fun showRemoteError(error: RemoteError?) {
        // The parameter is not used; the live value is read instead, so setting it to null after
        // the dialog fires the observer again without opening another dialog.
        if (viewModel.remoteError.value != null) {
            this@JalteZoSDKJourneyActivity.showInfoDialog(
                title = getWhiteLabelString(R.string.error),
                message = getWhiteLabelString(R.string.backend_error_submitting_step_msg),
                callback = {
                    when (viewModel.remoteError.value!!.nextAction) {
                        NextCorrectiveAction.RESTART_JOURNEY -> JalteZo.restartJourney(this)
                        NextCorrectiveAction.RETRY_CURRENT_STEP -> retryStep()
                        else -> {
                            // NOTHING
                        }
                    }
                    viewModel.remoteError.value = null
                })
        }
    }

    /**
     * isStepSuccess is true from confirm screens. In dynamic mode confirming exits the journey
     * screen. In step mode a confirm screen retries the step, while a capture screen pops back to
     * recapture.
     */
    private fun showRestartConfirmation(isStepSuccess: Boolean) {
        // Stays true while the dialog is open and is reset when the dialog closes.
        viewModel.stepCancelDialog.value = true
        showConfirmationDialog(title = getWhiteLabelString(R.string.confirmation),
            message = getWhiteLabelString(R.string.restart_step),
            confirmLabel = getWhiteLabelString(R.string.yes),
            cancelLabel = getWhiteLabelString(R.string.no),
            confirmCallback = {
                if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
                    // exit Journey
                    viewModel.navEvent.value = ExitNavEvent()
                } else {
                    // when sdk in step mode
                    if (isStepSuccess) {
                        retryStep()
                    } else {
                        // recapture
                        viewModel.navEvent.value = PopUpEvent()
                    }
                }
            },
            null,
            dismissCallback = {
                viewModel.stepCancelDialog.value = false
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journey_jaltezo_sdk)

        viewModel.stepConfirm.isTryAgain.observe(this) { isTryAgain ->
            onTryAgainChanged(isTryAgain)
        }

        viewModel.navEvent.observe(this) { navEvent: NavEvent? ->
            navEvent?.let {
                handleNavEvent(it)
            }
        }

        viewModel.remoteError.observe(this) { error: RemoteError? ->
            showRemoteError(error)
        }


        if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
            startStepFromIntent()
        }

    }

    private fun startStepFromIntent() {
        val stepId = intent?.getStringExtra("stepId")?.toIntOrNull()
        val step: Step.ProcessingStep? = JalteZo.journeySteps?.firstOrNull { it.stepId == stepId }
        // A missing or non-numeric extra, a null step list or an unknown id all end here. The
        // error callback gets INVALID_PARAMETERS and the screen exits through a nav event rather
        // than finishing directly.
        if (step == null) {
            JalteZo.journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INVALID_PARAMETERS, JalteZoSDKMessages.INVALID_STEP_ID))
            viewModel.navEvent.value = ExitNavEvent()
        } else
            viewModel.startStep(
                step
            )
    }


    private fun retryStep() {
        // The in-flight confirm request is cancelled first, then the step is reset, then the
        // confirm screen is popped.
        viewModel.stepConfirm.cancelCurrentRequest()
        viewModel.retryCurrentStep()
        viewModel.navEvent.value = PopUpEvent()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Capture screens pass false and confirm screens pass true; any other destination, or
        // none, falls back to default back handling.
        when (findNavController(R.id.journey_nav_host).currentDestination?.id) {
            R.id.documentFragment, R.id.selfieFragment -> {
                showRestartConfirmation(false)
            }

            R.id.confirmDocumentFragment, R.id.selfieConfirmFragment -> {
                showRestartConfirmation(true)
            }

            else -> {
                super.onBackPressed()
            }
        }
    }
}
