/*
 * Holds the white-label theme colours and the logo flag as observable values, each read once from
 * extension properties on the Application when the view model is built. Screens observe these
 * LiveData fields; a later change to the underlying white-label settings reaches them only if a
 * field is set again.
 */
package com.jaltezo.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.jaltezo.common.extensions.detailColor
import com.jaltezo.common.extensions.disabledBackgroundColor
import com.jaltezo.common.extensions.headerColor
import com.jaltezo.common.extensions.primaryBackgroundColor
import com.jaltezo.common.extensions.primaryTextColor
import com.jaltezo.common.extensions.secondaryBackgroundColor
import com.jaltezo.common.extensions.secondaryTextColor
import com.jaltezo.common.extensions.superviewColor
import com.jaltezo.common.extensions.getWhiteLabelString
import java.util.Locale

/**
 * Open so that other view models, such as the loading one, inherit the shared theme fields.
 */
open class CommonViewModel(application: Application) : AndroidViewModel(application) {

    val headerColor : MutableLiveData<Int?> = MutableLiveData(application.headerColor)
    val detailColor : MutableLiveData<Int?> = MutableLiveData(application.detailColor)
    val superviewColor : MutableLiveData<Int?> = MutableLiveData(application.superviewColor)
    val primaryBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.primaryBackgroundColor)
    val primaryTextColor : MutableLiveData<Int?> = MutableLiveData(application.primaryTextColor)
    val secondaryBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.secondaryBackgroundColor)
    val disabledBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.disabledBackgroundColor)
    val secondaryTextColor : MutableLiveData<Int?> = MutableLiveData(application.secondaryTextColor)
    /**
     * True only when the white-label string, lowercased with the device locale, equals "true"; any
     * other text, such as "yes", gives false.
     */
    val displayJalteZoLogo : MutableLiveData<Boolean> = MutableLiveData(application.getWhiteLabelString(R.string.display_jaltezo_logo).lowercase(Locale.getDefault()) == "true")

}
