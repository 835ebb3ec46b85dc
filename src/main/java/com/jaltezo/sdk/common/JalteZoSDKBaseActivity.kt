package com.jaltezo.sdk.common

import androidx.appcompat.app.AppCompatActivity

/** The base of the SDK's activities. */
internal abstract class JalteZoSDKBaseActivity : AppCompatActivity()
