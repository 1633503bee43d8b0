/*
 * Sealed events keyed by internalId: detection with a type, bug report saved, and sync carrying a
 * nullable externalId.
 */
package com.instabug.library.frustratingexperience

sealed class FrustratingExperienceEvent {

    class Detected(
        val type: @FrustratingExperienceType String,
        val internalId: Long,
    ) : FrustratingExperienceEvent()

    class BugReportSaved(
        val internalId: Long,
    ) : FrustratingExperienceEvent()

    class Synced(
        val internalId: Long,
        val externalId: String?,
    ) : FrustratingExperienceEvent()

}
