/*
 * Models one journey step as Gson reads it from JSON, with each SerializedName key setting the
 * JSON field name. A Step carries the journey id, the step now being processed, and optionally the
 * journey's state and the step result. The journey state holds a completion flag and the list of
 * processing steps. A processing step holds prompt texts, optional image and page URLs, the selfie
 * action rules and two flags that default to false.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class Step(
    @SerializedName("journeyId")
    val journeyId:String,
    @SerializedName("processingStep")
    val processingStep: ProcessingStep,
    @SerializedName("journey_state")
    val journeyState: JourneyState?,
    @SerializedName("step_result")
    val stepResult: StepResult?,
) {

    /**
     * stepType is nullable, so a step_type string that matches none of the StepType names can be
     * held as null.
     */
    data class ProcessingStep(
        @SerializedName("step_id")
        val stepId:Int, //unique identifier of the current step.
        @SerializedName("step_type")
        val stepType: StepType?,
        @SerializedName("user_prompt")
        val userPrompt:String, //instruction text for step
        @SerializedName("user_prompt_title")
        val userPromptTitle:String, //title text for the step
        @SerializedName("image_url")
        val imageUrl:String?, //OPTIONAL url to be loaded for step (only if provided)
        @SerializedName("page_url")
        val pageUrl:String?, //OPTIONAL website that needs loading as part of that step (only if provided)
        @SerializedName("selfie_actions")
        val selfieActionsDefinition: SelfieActionsDefinition,
        @SerializedName("allow_file_upload")
        val allowFileUpload:Boolean = false,
        @SerializedName("enable_frontend_quality_check")
        val enableQualityCheck:Boolean = false
        )

    /**
     * The counts have private setters, so only this class or reflective deserialization can change
     * them; unset, both stay 0 and the action list stays empty.
     */
    class SelfieActionsDefinition() {
        @SerializedName("retry_count")
        var retryCount = 0
            private set

        @SerializedName("max_failed_actions")
        var maxFailedActions = 0
            private set

        @SerializedName("actions")
        val selfieActions: List<SelfieAction> = emptyList()
    }

    /**
     * type stays null when JSON omits it, timeout 0 and severity null.
     */
    data class SelfieAction(
        @SerializedName("type")
        val type: SelfieActionType? = null,
        @SerializedName("timeout")
        var timeout: Long = 0,
        @SerializedName("severity")
        var severity: String? = null
    )

    data class JourneyState(
        @SerializedName("is_completed")
        val isCompleted:Boolean = false, //boolean flag for completed status,
        @SerializedName("steps")
        var steps:ArrayList<ProcessingStep>
    )

    enum class SelfieActionType{
        /**
         * JSON value selfie_blink maps to Blink and selfie_smile to Smile.
         */
        @SerializedName("selfie_blink")
        Blink,
        @SerializedName("selfie_smile")
        Smile
    }

    enum class StepType {
        @SerializedName("Document")
        Document,
        @SerializedName("Selfie")
        Selfie,
        @SerializedName("UserCorrection")
        UserCorrection,
        @SerializedName("Finish")
        Finish,
    }

    /**
     * These constants carry no SerializedName, so any JSON form uses the constant names.
     */
    enum class StepState{
        Gallery,
        Camera,
        Confirm
    }
}
