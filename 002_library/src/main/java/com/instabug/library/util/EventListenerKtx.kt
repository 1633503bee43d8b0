/*
 * Wraps an EventListener factory in the Instabug APM factory without wrapping it twice.
 */
@file:TransformationClass

package com.instabug.library.util

import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener
import com.instabug.library.transform.TransformationClass
import com.instabug.library.transform.TransformationMethod
import okhttp3.EventListener

/**
 * A null receiver is wrapped too, because the else branch also covers null.
 */
@TransformationMethod
internal fun EventListener.Factory?.wrapInInstabugListenerFactory(): EventListener.Factory =
    when (this) {
        is InstabugApmOkHttpEventListener.Factory -> this
        else -> InstabugApmOkHttpEventListener.Factory(this)
    }
