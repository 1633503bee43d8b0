package com.instabug.library.sessionreplay

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import java.util.concurrent.Future

/**
 * Session replay's entry: the SDK core events, configuration changes and pending log writes.
 */
internal interface ReplayState : ReplayHandle, Subscriber<IBGSdkCoreEvent> {
    fun onFeatureConfigurationsChanged()

    fun setPendingLog(future: Future<*>)
}
