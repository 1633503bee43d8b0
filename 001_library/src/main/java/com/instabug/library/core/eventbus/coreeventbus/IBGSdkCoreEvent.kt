/*
 * The events posted on SdkCoreEventBus; being sealed, a when over them can list every case without
 * an else branch.
 */
package com.instabug.library.core.eventbus.coreeventbus

sealed class IBGSdkCoreEvent {
    sealed class V3Session : IBGSdkCoreEvent() {
        data class V3StartedInForeground(val uuid: String, val startTime: Long, val partialId: UInt) : V3Session()
        object V3SessionFinished : V3Session()
    }

    object FeaturesFetched : IBGSdkCoreEvent()

    data class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent()
}
