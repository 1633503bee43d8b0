package com.instabug.library.core.eventbus.coreeventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * The SDK's core events (V3 sessions, features fetched, repro modes), delivered on the posting thread.
 */
object SdkCoreEventBus : InstabugEventBus<IBGSdkCoreEvent>()
