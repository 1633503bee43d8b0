/*
 * Builds a multipart POST that uploads one session file. The endpoint's :session_id placeholder
 * becomes appToken-suuid-partialId, and null is returned when the file path cannot be parsed.
 */
package com.instabug.library.sessionreplay

import android.net.Uri
import android.webkit.MimeTypeMap
import com.instabug.library.networkv2.request.FileToUpload
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import java.io.File

object SessionRequestFactory {

    fun buildUploadRequest(
        composite: Pair<SessionInfo, SessionDirectory>,
        fileGetter: (SessionDirectory) -> File,
        endpoint: String
    ): Request? {
        val (sessionInfo, sessionDir) = composite
        // For example, app token "abc", suuid "u1" and partialId "p" give "abc-u1-p".
        val session = SettingsManager.getInstance().appToken + "-" + sessionInfo.suuid + "-" + sessionInfo.partialId
        val url: String = endpoint
            .replace(Regex(":session_id"), session)

        // Any exception while getting the file or reading its path becomes a null pair, which the
        // check below turns into a null request.
        return kotlin.runCatching { Uri.parse(fileGetter(sessionDir).absolutePath) }
            .mapCatching { it.path to it.lastPathSegment }
            .getOrElse { null to null }
            .let { (path, lastSegment) ->
                if (path == null || lastSegment == null) {
                    return null
                }

                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(lastSegment)
                // An unrecognised extension or MIME type gives an empty MIME string rather than
                // failing the request.
                val mimeType = if (fileExtension == null) "" else {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) ?: ""
                }

                Request.Builder()
                    .method("POST")
                    .url(url)
                    .type(Request.TYPE_MULTIPART)
                    .fileToUpload(FileToUpload("file", lastSegment, path, mimeType))
                    .build()
            }
    }
}
