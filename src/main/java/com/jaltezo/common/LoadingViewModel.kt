/*
 * Adds a nullable loading flag to the shared theme view model, holding no value until something
 * sets it.
 */
package com.jaltezo.common

import android.app.Application
import androidx.lifecycle.MutableLiveData

open class LoadingViewModel(application: Application) : CommonViewModel(application) {

    val isLoading : MutableLiveData<Boolean?> = MutableLiveData()

}
