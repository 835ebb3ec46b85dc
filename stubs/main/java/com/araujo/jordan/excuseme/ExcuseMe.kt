// Replacement for the ExcuseMe permission helper (served nowhere here): asks for permissions through
// the fragment's activity result registry and reports which were granted and which denied.
package com.araujo.jordan.excuseme

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger

class ExcuseMe private constructor(private val fragment: Fragment) {

    class PermissionStatus(val granted: List<String>, val denied: List<String>)

    /**
     * Permissions already held are reported at once; otherwise the system asks, and the callback
     * gets the answer.
     */
    fun permissionFor(vararg permission: String, callback: (PermissionStatus) -> Unit) {
        val context = fragment.requireContext()
        if (permission.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            callback(PermissionStatus(permission.toList(), emptyList()))
            return
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = fragment.requireActivity().activityResultRegistry.register(
            "excuseme_" + requests.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher?.unregister()
            callback(
                PermissionStatus(
                    granted = permission.filter { results[it] == true },
                    denied = permission.filter { results[it] != true }
                )
            )
        }
        launcher.launch(arrayOf(*permission))
    }

    companion object {
        private val requests = AtomicInteger()

        @JvmStatic
        fun couldYouGive(fragment: Fragment) = ExcuseMe(fragment)
    }
}
