/*
 * Reads a selected file as JSON lines, feeds each line to a DataAggregator and returns the
 * aggregate; on any error it returns the aggregate taken before reading and passes the error to
 * getOrLogAndReport.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.getOrLogAndReport
import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.takeIfExists
import org.json.JSONObject

internal class ReadJSONFromFile<in In : Directory, out Out>(
    private val fileSelector: FileSelector<In>,
    private val aggregator: DataAggregator<Out>
) : FileOperation<In, Out> {

    override fun invoke(input: In): Out {
        // The fallback value is taken before any data is read
        val defaultValue = aggregator.aggregate()
        return kotlin.runCatching {
            logVerbose("[File Op] Reading JSON from file in parent directory $input")
            fileSelector(input)?.let { selectedFile ->
                logDebug("[File Op] Selected $selectedFile for operations")
                selectedFile.takeIfExists()?.let { file ->
                    file.forEachLine {
                        // Each line must hold one complete JSON object; a malformed line throws
                        // and ends the read with the fallback value.
                        aggregator.add(JSONObject(it))
                    }
                }
            } ?: logVerbose("[File Op] Selected file for operations doesn't exist")
            // Also reached when no file was read, giving the aggregator's current result.
            aggregator.aggregate()
        }.getOrLogAndReport(
            defaultValue,
            "[File Op] Error while Reading JSON from file"
        )
    }
}
