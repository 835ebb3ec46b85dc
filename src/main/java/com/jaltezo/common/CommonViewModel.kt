package com.jaltezo.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.jaltezo.common.extensions.getDetailColor
import com.jaltezo.common.extensions.getDisabledBackgroundColor
import com.jaltezo.common.extensions.getHeaderColor
import com.jaltezo.common.extensions.getPrimaryBackgroundColor
import com.jaltezo.common.extensions.getPrimaryTextColor
import com.jaltezo.common.extensions.getSecondaryBackgroundColor
import com.jaltezo.common.extensions.getSecondaryTextColor
import com.jaltezo.common.extensions.getSuperviewColor
import com.jaltezo.common.extensions.getWhiteLabelString
import java.util.Locale

/**
 * Colours and the logo flag are read once from the application's white-label values when the view
 * model is created; later white-label changes reach observers only if new values are posted.
 */
open class CommonViewModel(application: Application) : AndroidViewModel(application) {

    val headerColor : MutableLiveData<Int?> = MutableLiveData(application.getHeaderColor())
    val detailColor : MutableLiveData<Int?> = MutableLiveData(application.getDetailColor())
    val superviewColor : MutableLiveData<Int?> = MutableLiveData(application.getSuperviewColor())
    val primaryBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.getPrimaryBackgroundColor())
    val primaryTextColor : MutableLiveData<Int?> = MutableLiveData(application.getPrimaryTextColor())
    val secondaryBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.getSecondaryBackgroundColor())
    val disabledBackgroundColor : MutableLiveData<Int?> = MutableLiveData(application.getDisabledBackgroundColor())
    val secondaryTextColor : MutableLiveData<Int?> = MutableLiveData(application.getSecondaryTextColor())
    /**
     * The logo shows only when the white-label string is "true" in any letter case; any other
     * value hides it.
     */
    val displayJalteZoLogo : MutableLiveData<Boolean> = MutableLiveData(application.getWhiteLabelString(R.string.display_jaltezo_logo).lowercase(Locale.getDefault()) == "true")

}
