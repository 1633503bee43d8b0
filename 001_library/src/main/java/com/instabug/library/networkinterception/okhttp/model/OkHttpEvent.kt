package com.instabug.library.networkinterception.okhttp.model

import com.instabug.library.model.TimeCapture

/**
 * The purpose of this class is to represent an OkHttp event.
 * Attach a [TimeCapture] object to know the exact time the event was recorded.
 *
 * @property id Event ID, should be one of the ids provided in [OkHttpEventId].
 * @property timeCapture A [TimeCapture] object that holds the time the event was recorded.
 */
internal data class OkHttpEvent(
    val id: Int,
    val timeCapture: TimeCapture
)
