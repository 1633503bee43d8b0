/*
 * Turns a list of state items into a key-to-value map for a request body, reshaping the "ff" entry
 * to suit the feature-flag mode. The "ff" entry is either dropped, rewritten under "ff", or folded
 * into "experiments" as text lines. Items with a null key are always left out, and a null input
 * list gives an empty map.
 */
package com.instabug.library.featuresflags

import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.featuresflags.mappers.featuresFlagsAsJson
import com.instabug.library.model.State
import org.json.JSONArray

internal class EnhancementRequestBodyParams {

    /**
     * The list is copied before edits, but the StateItem objects and their JSON values are still
     * the caller's own; associate keeps the last item for any key that repeats.
     */
    fun getModifiedStateItemsMap(
        stateItems: List<State.StateItem<*>>?,
        @FFMode featureFlagConfigMode: Int
    ): Map<String, Any?> {

        return when (featureFlagConfigMode) {
            // Only the items keyed "ff" are filtered out; every other item with a non-null key
            // passes through.
            FFMode.DISABLED -> {
                // remove ff key
                val modifiedList = stateItems?.toMutableList()?.filter { it.key != "ff" }
                return modifiedList?.filter { it.key != null }?.associate { Pair(it.key!!, it.value) } ?: emptyMap()
            }

            FFMode.FF -> {
                // keep old key
                val modifiedList = stateItems?.toMutableList()
                // set old ff json obj under ff key (delete old format and replace with new)
                if (modifiedList != null) {
                    val ffItem =
                        modifiedList.find { it.key == "ff" }
                    if (ffItem != null) {
                        modifiedList.remove(ffItem)
                        // The "ff" value must be a JSONArray or this cast throws. The rewritten
                        // item goes to the end of the list, so it wins over any second "ff" item
                        // when keys are associated.
                        val modifiedValue = featuresFlagsAsJson(ffItem.value as JSONArray)
                        modifiedList.add(State.StateItem("ff", modifiedValue))
                    }
                }
                return modifiedList?.filter { it.key != null }?.associate { Pair(it.key!!, it.value) } ?: emptyMap()
            }

            // Each flag object becomes a string through formatFeatureFlag; for example, a flag
            // with key dark and value on becomes "dark -> on", and a flag with no value becomes
            // just "dark".
            FFMode.EXPERIMENTS -> {
                // remove ff key
                // append formatted ff to experiments value, i.e key -> value

                val modifiedList = stateItems?.toMutableList()
                // find ff stateItem
                val ffItem = modifiedList?.find { it.key == "ff" }
                // find experiments stateItem
                val experimentsItem =
                    modifiedList?.find { it.key == "experiments" }

                if (modifiedList != null) {
                    // check if FFs exist
                    if (ffItem != null) {
                        // remove it if it exists
                        modifiedList.remove(ffItem)

                        // check if Experiments already exist
                        if (experimentsItem != null) {

                            // append to existing experiments JSONArray

                            for (i in 0 until (ffItem.value as JSONArray).length()) {
                                // Entries are put straight into the existing experiments
                                // JSONArray, so the caller's item changes too; that value must be
                                // a JSONArray for the cast to pass.
                                val currentJSONObject =
                                    (ffItem.value as JSONArray).getJSONObject(i)

                                // format as "key -> value"
                                val formattedFlag =
                                    HelperMethods.formatFeatureFlag(currentJSONObject)
                                (experimentsItem.value as JSONArray).put(formattedFlag)
                            }

                        } else {
                            // build new experiments
                            val experimentsValue = JSONArray()
                            for (i in 0 until (ffItem.value as JSONArray).length()) {
                                val currentJSONObject =
                                    (ffItem.value as JSONArray).getJSONObject(i)
                                val formattedFlag =
                                    HelperMethods.formatFeatureFlag(currentJSONObject)
                                experimentsValue.put(formattedFlag)
                            }
                            // Reached only when flags exist and no experiments item does; with no
                            // "ff" item, experiments is left untouched or stays absent.
                            val experimentsStateItem = State.StateItem(
                                "experiments",
                                experimentsValue
                            )
                            // append experiments stateItem to list
                            modifiedList.add(experimentsStateItem)
                        }
                    }
                }
                return modifiedList?.filter { it.key != null }?.associate { Pair(it.key!!, it.value) }
                    ?: emptyMap()
            }

            else -> {
                // Any other mode passes the items through as they are, apart from dropping null
                // keys.
                return stateItems?.toMutableList()?.filter { it.key != null }?.associate { Pair(it.key!!, it.value) }
                    ?: emptyMap()
            }
        }
    }
}
