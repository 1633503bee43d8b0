/*
 * Stores feature flags as key/value rows in the features_flags table through a nullable database
 * manager. With no manager, writes and deletes do nothing and reads return an empty list.
 * Inserting first reads the cached rows, deletes those whose keys match incoming flags, then adds
 * all incoming flags in one multi-row statement. Reads are capped at a share of the configured
 * store limit, and trimming keeps only the rows with the highest ids.
 */
package com.instabug.library.featuresflags.caching

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.util.extenstions.runOrLogAndReport
import kotlin.math.roundToInt

internal class FeaturesFlagsDbCache(private val dbManager: IBGDbManager?) : FeaturesFlagDBManager {

    /**
     * Runs only when the cache has rows. It gathers incoming flags whose key is already stored and
     * deletes those keys, so the following insert replaces them; the delete call is skipped when
     * none match.
     */
    private fun deleteDuplicates(cachedFeatureFlags: List<IBGFeatureFlag>, newFeatureFlags: List<IBGFeatureFlag>) {
        if (cachedFeatureFlags.isNotEmpty()) {
            newFeatureFlags.toSet().filter { newFeatureFlag ->
                cachedFeatureFlags.any {
                    it.key == newFeatureFlag.key
                }
            }.takeIf { it.isNotEmpty() }?.let {
                deleteByKeys(it.map { flag -> flag.key })
            }
        }
    }

    private fun buildInsertQuery(featuresFlag: Array<out IBGFeatureFlag>): String {
        // One "(?, ?)" group per flag; for example, three flags give "(?, ?), (?, ?), (?, ?)",
        // matching the six arguments from buildBindArgs.
        val placeHolders = featuresFlag.joinToString(", ", transform = { "(?, ?)" })
        return """
        INSERT INTO features_flags
        (features_flags_key,features_flags_value)
        Values $placeHolders
        """.trimIndent()
    }

    private fun buildBindArgs(featuresFlags: Array<out IBGFeatureFlag>): Array<String?> {
        // The order must match the placeholders: key then value for each flag, flattened into one
        // array.
        return featuresFlags.flatMap {
            listOf(it.key, it.value)
        }.toTypedArray()
    }

    override fun insert(vararg ibgFeatureFlags: IBGFeatureFlag) {
        dbManager?.let {
            // Any exception from the read, delete or insert is logged and reported rather than
            // thrown.
            runCatching {
                // A percentage of 1f reads up to the full store limit.
                val cachedFlags = fetchFlags(1f)
                deleteDuplicates(cachedFlags, ibgFeatureFlags.toList())
                it.execSQL(buildInsertQuery(ibgFeatureFlags), buildBindArgs(ibgFeatureFlags))
            }.runOrLogAndReport(
                message = "Inserting features flags to DataBase failed. ",
                tag = "IBG-Core"
            )
        }
    }

    override fun deleteByKeys(featureFlagKeys: List<String>) {
        val keyColumn = "features_flags_key = ?"
        // Repeated keys are removed first; each remaining key gets its own delete call.
        featureFlagKeys.toSet().forEach {
            val whereArg = listOf(IBGWhereArg(it, false))
            dbManager?.delete("features_flags", keyColumn, whereArg)
        }
    }

    override fun fetchFlags(percentage: Float): List<IBGFeatureFlag> {
        val ibgFeatureFlags = mutableListOf<IBGFeatureFlag>()
        var ibgCursor: IBGCursor? = null
        // For example, a store limit of 200 and a percentage of 0.5 give a row cap of 100, which
        // is passed to the query as text.
        val limit =
            (FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider().storeLimit * percentage).roundToInt()
        try {
            ibgCursor = dbManager?.query("features_flags", null, null, null, null, null, null, limit.toString())
            if (ibgCursor?.moveToFirst() == true) {
                do {
                    val key = ibgCursor.getString(
                        ibgCursor.getColumnIndexOrThrow(
                            "features_flags_key"
                        )
                    )
                    val value =
                        ibgCursor.getString(
                            ibgCursor.getColumnIndexOrThrow(
                                "features_flags_value"
                            )
                        )
                    ibgFeatureFlags += IBGFeatureFlag(key, value)

                } while (ibgCursor.moveToNext())
            }
        } catch (e: Exception) {
            // On error, the flags read so far are still returned, and the finally block closes the
            // cursor in every case.
            IBGDiagnostics.reportNonFatalAndLog(
                e,
                "Error while getting Features flags from DB:  " + e.message,
                "IBG-Core"
            )
        } finally {
            ibgCursor?.close()
        }
        return ibgFeatureFlags
    }

    override fun deleteAll() {
        dbManager?.delete("features_flags", null, null)
    }

    override fun trimToLimit(limit: Int): Int {
        var deletedRowCount = 0
        runCatching {
            // The subquery orders ids newest first and skips the first limit rows through OFFSET.
            // LIMIT -1 means no upper bound in SQLite, so every older row is chosen; for example,
            // ids 1 to 10 with limit 4 delete ids 1 to 6 and return 6.
            val deleteWhereClause =
                "features_flags_id IN (" +
                        "SELECT features_flags_id \n" +
                        "FROM features_flags\n" +
                        "ORDER BY features_flags_id " +
                        "DESC LIMIT ? OFFSET ?" +
                        ")"
            // Gives 0 when there is no manager or when the delete fails.
            deletedRowCount = dbManager?.delete(
                "features_flags",
                deleteWhereClause,
                mutableListOf(IBGWhereArg("-1", true), IBGWhereArg(limit.toString(), true)) // LIMIT -1 for removing all remaining lines
            ) ?: 0
        }.runOrLogAndReport(
            message = "Delete features flags from DataBase when reached limit failed",
            tag = "IBG-Core"
        )
        return deletedRowCount
    }
}
