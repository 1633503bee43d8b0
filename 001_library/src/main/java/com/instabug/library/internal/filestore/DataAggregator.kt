package com.instabug.library.internal.filestore

import org.json.JSONObject

/**
 * A contract to help aggregate a list of results and then get a final result.
 */
internal interface DataAggregator<out Out> {

    /**
     * Add new data to the aggregator
     *
     * @param data the data to be added to the aggregate
     */
    fun add(data: JSONObject)

    /**
     * Aggregate all the data added to the aggregator and return an output
     *
     * @return an output that is an aggregation of all the data added to the aggregator
     */
    fun aggregate(): Out
}
