/*
 * Builds a map describing the device and app build once, then returns that same mutable map on
 * every later call, so any change a caller makes to it is seen later. Camera JPEG output sizes
 * from every camera are merged, made unique and joined into a bracketed string. CPU ABIs are
 * encoded as a JSON array with Gson. Screen size decides the form factor.
 */
package com.jaltezo.sdk.journey.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.provider.Settings
import android.util.Size
import com.google.gson.Gson

internal object JalteZoSDKDeviceMetadataHelper {

    private fun cameraResolutions(context: Context): String {
        // The camera2 API only exists from Lollipop on, so older devices report an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return "[]"
        }

        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Get a list of all camera IDs
        val cameraIds = cameraManager.cameraIdList
        val sizes = mutableListOf<Size>()

        // Iterate through each camera ID to query resolutions
        for (cameraId in cameraIds) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)

            val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // A camera with no stream map or no JPEG sizes adds nothing.
            val outputSizes = streamConfigurationMap?.getOutputSizes(ImageFormat.JPEG)

            outputSizes?.let { sizes.addAll(it) }
        }

        // Filter unique resolutions
        val uniqueSizes = sizes.distinct()

        // Size prints as width x height, giving a string such as "[4000x3000, 1920x1080]".
        return uniqueSizes.joinToString(prefix = "[", postfix = "]")
    }

    private fun isTablet(context: Context): Boolean {
        // Infix and binds tighter than >=, so the masked size class is compared; LARGE and XLARGE
        // count as tablet.
        return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private var metadataCache: HashMap<String, String>? = null

    @SuppressLint("HardwareIds")
    fun getJourneyMetadata(context: Context): HashMap<String, String> {
        // The cache lives in the object, so values are read only on the first call and never
        // refreshed.
        if (metadataCache != null) return metadataCache!!

        metadataCache = hashMapOf()
        metadataCache!!.putAll(
            hashMapOf(
                "channel" to "android-sdk",
                "jaltezo_sdk_version" to "3.1.4",
                "os_version" to Build.VERSION.RELEASE,
                "device_id" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                "camera_resolutions" to cameraResolutions(context),
                "gpu_model" to "",
                "cpu_abi" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Gson().toJson(Build.SUPPORTED_ABIS) else Gson().toJson(arrayOf(Build.CPU_ABI, Build.CPU_ABI2)),
                "manufacturer" to Build.MANUFACTURER,
                "model_name" to Build.PRODUCT,
                "model_code" to Build.MODEL,
                "form_factor" to if (isTablet(context)) "tablet" else "mobile"
            )
        )

        return metadataCache!!
    }

    var isLowResDevice = false

}
