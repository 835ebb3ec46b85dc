/*
 * Lets a fragment pick one file through a system chooser and passes its bytes to a callback. init
 * must run first, and before the fragment is started, because it registers the launcher that
 * pickFile uses. fileTypes and withCallback set state that is read later, when the chooser is
 * built and when the result comes back. On a result the MIME type is checked against the requested
 * types, the content is read fully into memory, and the callback gets either a StepDocument or a
 * failure.
 */
package com.jaltezo.sdk.journey.common

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.jaltezo.common.Constants
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.StepDocument

class JalteZoSDKFileUploadHelper {

    private var fragment: Fragment? = null
    private var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * A single default entry, so the chooser request uses this type directly.
     */
    private var mimeTypes = arrayOf(Constants.MIME_TYPE_IMAGE)
    private var callback: ((success: Boolean, document: StepDocument?, errorCode: Int?) -> Unit)? = null

    fun init(hostFragment: Fragment): JalteZoSDKFileUploadHelper {
        fragment = hostFragment
        launcher = fragment?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result ->
            run {
                if (result.resultCode == Activity.RESULT_OK) {
                    val uri = result.data?.data

                    if (uri != null) {
                        val contentResolver = hostFragment.requireActivity().contentResolver
                        // getType can return null. A null type is not rejected below, because null
                        // == false is false, and it later falls back to Constants.MIME_TYPE_IMAGE.
                        val mimeType = contentResolver.getType(uri)

                        // Reject types that are neither requested (a type/* request takes the whole
                        // type) nor images
                        if (mimeTypes.none { it == mimeType || it.endsWith("/*") && mimeType?.startsWith(it.dropLast(1)) == true }
                            && mimeType?.startsWith("image/") == false) {
                            // FILE_TYPE_NOT_SUPPORTED (400) is the only error code passed; every other failure reports a
                            // null code.
                            callback?.invoke(false, null, JalteZoErrorCode.FILE_TYPE_NOT_SUPPORTED)
                            // Example: with fileTypes(arrayOf("application/pdf")), image/png still
                            // passes, while text/plain ends here.
                            return@registerForActivityResult
                        }

                            val fileContent = readUriBytes(contentResolver, uri)

                            if (fileContent != null) {
                                // The whole file is held in memory as a byte array.
                                callback?.invoke(true, StepDocument(null, mimeType ?: Constants.MIME_TYPE_IMAGE, fileContent, uri), null)
                            } else
                                callback?.invoke(false, null, null)
                        } else {
                            callback?.invoke(false, null, null)
                        }

                } else if (result.resultCode == Activity.RESULT_CANCELED) {
                    // Result codes other than OK and CANCELED reach no callback at all.
                    callback?.invoke(false, null, null)
                }
            }
        }
        return this
    }

    /**
     * Read when the chooser is built and again when a result arrives, so calling this after init
     * still takes effect.
     */
    fun fileTypes(mimeTypes: Array<String>): JalteZoSDKFileUploadHelper {
        this.mimeTypes = mimeTypes
        return this
    }

    fun withCallback(filePickedCallback: (success: Boolean, document: StepDocument?, errorCode: Int?) -> Unit): JalteZoSDKFileUploadHelper {
        callback = filePickedCallback
        return this
    }


    /**
     * Does nothing if init was not called; the safe call then skips building the intent as well.
     */
    fun pickFile(): JalteZoSDKFileUploadHelper {
        launcher?.launch(buildChooserIntent())

        return this
    }

    private fun buildChooserIntent(): Intent {
        val intentList: ArrayList<Intent> = ArrayList<Intent>()
        val packageManager: PackageManager = fragment!!.requireActivity().packageManager
        val galleryIntent =  Intent(Intent.ACTION_GET_CONTENT)

        if (mimeTypes.size == 1)
            galleryIntent.type = mimeTypes.first()
        else
            galleryIntent.type = "*/*"

        val galleryApps: MutableList<ResolveInfo> = packageManager.queryIntentActivities(galleryIntent, 0)
        for (res in galleryApps) {
            val intent = Intent(galleryIntent)
            // Each copy is pinned to one app's activity, so the chooser lists that app as its own
            // entry.
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(res.activityInfo.packageName)
            intentList.add(intent)
        }

        // The last matching app becomes the chooser's main target, and the others are offered as
        // extra initial intents. With no matching app the chooser gets the plain request.
        val takeGalleryIntent = intentList.lastOrNull() ?: galleryIntent
        intentList.remove(takeGalleryIntent)

        val chooserIntent = Intent.createChooser(takeGalleryIntent, "Select source")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())

        return chooserIntent;
    }

    private fun readUriBytes(contentResolver: ContentResolver, uri: Uri): ByteArray? {
        // Returns null when the resolver gives no stream or it cannot be read; the stream is closed
        // after reading.
        return try {
            contentResolver.openInputStream(uri)?.buffered()?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }

}
