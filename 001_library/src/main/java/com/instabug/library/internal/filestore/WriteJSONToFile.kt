/*
 * Replaces the contents of an existing file chosen by a FileSelector with one JSON object's UTF-8
 * text; missing files are never created, and errors go to runOrLogAndReport.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.extenstions.takeIfExists
import java.io.FileOutputStream
import org.json.JSONObject

internal class WriteJSONToFile<In : Directory>(
    private val fileSelector: FileSelector<In>,
    private val json: JSONObject
) : FileOperation<In, Unit> {

    override fun invoke(input: In) {
        runCatching {
            logVerbose("[File Op] Writing JSON to file in parent directory $input")
            fileSelector(input)
                ?.let { selectedFile ->
                    logDebug("[File Op] Selected $selectedFile for operations")
                    // A missing file yields null, so nothing is written and the doesn't-exist
                    // message is logged.
                    selectedFile.takeIfExists()
                }
                ?.let { file ->
                    FileOutputStream(file).use { fos ->
                        fos.write(json.toString().toByteArray())
                        fos.flush()
                    }
                }?: logVerbose("[File Op] Selected file doesn't exist")
        }.runOrLogAndReport("[File Op] Error while overwriting file.")
    }
}
