package com.instabug.library.sessionreplay

import android.content.Context
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.threading.OrderedExecutorService
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Every read and write of currentSpanId happens inside tasks or lambdas submitted under
 * EXECUTOR_KEY, so the field is only touched from the executor.
 */
internal class SessionReplayDirectories(
    private val executor: OrderedExecutorService,
    private val ctxGetter: () -> Context?,
    private val baseDirectoryGetter: (Context) -> File?,
) : SessionDirectoryProvider {

    // Current span (session) ID, used to resolve the current span's directory.
    private var currentSpanId: String? = null

    // Builds the session-replay directory (base files dir + "session-replay").
    // Returns null if there is no context yet, or the base directory is not
    // available.
    private fun getSessionReplayDirectory(): File? =
        ctxGetter()
            ?.let(baseDirectoryGetter)
            ?.let { File(it, SESSION_REPLAY_DIRECTORY) }

    // Builds the directory of the current span: the session-replay directory
    // plus the current span ID. Returns null when either the session-replay
    // directory or the current span ID is not available yet.
    private fun resolveCurrentSpan(): SessionDirectory? {
        // Either missing piece yields null; callers cannot tell which one was missing.
        val spanId = currentSpanId ?: return null
        val sessionReplayDir = getSessionReplayDirectory() ?: return null

        return SessionDirectory(spanId, sessionReplayDir)
    }

    // Builds the directories of all old spans: each entry of the
    // session-replay directory, except the one for the current span. Returns an
    // empty list when there is no session-replay directory or it cannot be listed.
    private fun listSpanDirectories(): List<SessionDirectory> {
        val sessionReplayDir = getSessionReplayDirectory() ?: return emptyList()
        // listFiles returns null when the directory does not exist or cannot be read, which gives
        // an empty list. When no span ID is set, nothing is excluded, so every entry counts as
        // old.
        return sessionReplayDir.listFiles(::isNotCurrentSpanDirectory)
            ?.map { SessionDirectory(it.name, sessionReplayDir) }
            ?: emptyList()
    }

    /**
     * Reads currentSpanId at listing time, so a span ID set later does not change a list already
     * built.
     */
    private fun isNotCurrentSpanDirectory(file: File): Boolean =
        file.name != currentSpanId

    // Runs the given operation on the session-replay directory file that
    // contains all the sessions. Returns null when the session-replay directory
    // cannot be resolved, so the operation never receives a null file.
    private fun <T> runOnSessionReplayDirectory(operation: FileOperation<File, T>): T? =
        getSessionReplayDirectory()?.let { operation.invoke(it) }

    // Runs the given operation on the directory of the current span (session).
    // Returns null when the current span directory cannot be resolved, so the
    // operation never receives a null span.
    private fun <T> runOnCurrentSpan(operation: FileOperation<SessionDirectory, T>): T? =
        resolveCurrentSpan()?.let { operation.invoke(it) }

    // Runs the given operation on the directories of all old spans (sessions).
    private fun <T> runOnAllSpans(operation: FileOperation<List<SessionDirectory>, T>): T =
        operation.invoke(listSpanDirectories())

    // Session-replay directory, resolved on the executor (blocks for the
    // result). Rebuilt on every call; null when it cannot be resolved.
    override val filesDirectory: File?
        get() = executor.submit(
            EXECUTOR_KEY,
            GetFilesDirectoryTask(
                executor,
                LOG_TAG,
                "Failure while retrieving files dir",
                this,
            )
        ).get() as File?

    // Directory of the current span (session), resolved on the executor
    // (blocks for the result). The resolver itself returns null when the
    // session-replay directory or the current span ID is not available yet.
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun getCurrentSpanDirectory(): SessionDirectory? =
        executor.submit(
            EXECUTOR_KEY,
            GetCurrentSpanTask(
                executor,
                LOG_TAG,
                "Failure while retrieving current dir",
                this,
            )
        ).get() as SessionDirectory?

    // Directories of all old spans (sessions), resolved on the executor
    // (blocks for the result). The resolver itself returns an empty list when
    // the session-replay directory does not exist yet.
    @Suppress("UNCHECKED_CAST")
    override fun getOldSpansDirectories(): List<SessionDirectory> =
        executor.submit(
            EXECUTOR_KEY,
            GetOldSpansTask(
                executor,
                LOG_TAG,
                "Failure while retrieving old dirs",
                this,
            )
        ).get() as List<SessionDirectory>? ?: emptyList()

    // Stores the given session (span) ID. The caller gets no result to wait on,
    // so adding the Runnable to the executor is enough.
    override fun setCurrentSpanId(spanId: String?) {
        // Uses execute rather than submit, so this returns before the ID is stored. A failure is
        // only reported and logged and never reaches the caller.
        executor.execute(
            EXECUTOR_KEY,
            SetCurrentSpanIdTask(
                executor,
                LOG_TAG,
                "Failure while setting current span ID",
                this,
                spanId,
            )
        )
    }

    // Async counterparts of the run*-on* helpers: each resolves its directory
    // of the requested kind and runs the operation on it on the executor,
    // returning a Future.
    fun <T> submitOnCurrentSpan(operation: FileOperation<SessionDirectory, T>): Future<T?> =
        executor.submit(EXECUTOR_KEY) { runOnCurrentSpan(operation) }

    /**
     * The result is not nullable because the span list is never null; with no directory the
     * operation gets an empty list.
     */
    fun <T> submitOnAllSpans(operation: FileOperation<List<SessionDirectory>, T>): Future<T> =
        executor.submit(EXECUTOR_KEY) { runOnAllSpans(operation) }

    /**
     * Unlike the accessor tasks below, nothing here catches exceptions thrown by the operation;
     * they surface through the Future.
     */
    override fun <T> submitOnSessionReplayDirectory(operation: FileOperation<File, T>): Future<T?> =
        executor.submit(EXECUTOR_KEY) { runOnSessionReplayDirectory(operation) }

    // Tasks run on the executor by the accessors above. Each wraps a single
    // call so that any Throwable is reported and logged, and null is returned
    // instead of crashing.

    private class SetCurrentSpanIdTask(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val owner: SessionReplayDirectories,
        private val spanId: String?,
    ) : Runnable {
        /**
         * Report first, then log; the failure is swallowed and currentSpanId keeps its previous
         * value.
         */
        override fun run() {
            runCatching {
                owner.currentSpanId = spanId
            }.onFailure { error ->
                val message = errorMessage.constructErrorMessage(error)
                InstabugCore.reportError(error, message)
                InstabugSDKLogger.e(tag, message, error)
            }
        }
    }

    private class GetFilesDirectoryTask(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val owner: SessionReplayDirectories,
    ) : Callable<Any?> {
        /**
         * getOrNull maps a failure to null, so the caller of filesDirectory cannot tell an error
         * from an unresolved directory.
         */
        override fun call(): Any? =
            runCatching {
                owner.getSessionReplayDirectory()
            }.onFailure { error ->
                val message = errorMessage.constructErrorMessage(error)
                InstabugCore.reportError(error, message)
                InstabugSDKLogger.e(tag, message, error)
            }.getOrNull()
    }

    private class GetCurrentSpanTask(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val owner: SessionReplayDirectories,
    ) : Callable<Any?> {
        /**
         * A failure returns null, the same result as a missing span ID or directory.
         */
        override fun call(): Any? =
            runCatching {
                owner.resolveCurrentSpan()
            }.onFailure { error ->
                val message = errorMessage.constructErrorMessage(error)
                InstabugCore.reportError(error, message)
                InstabugSDKLogger.e(tag, message, error)
            }.getOrNull()
    }

    private class GetOldSpansTask(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val owner: SessionReplayDirectories,
    ) : Callable<Any?> {
        /**
         * A failure returns null, which getOldSpansDirectories turns into an empty list.
         */
        override fun call(): Any? =
            runCatching {
                owner.listSpanDirectories()
            }.onFailure { error ->
                val message = errorMessage.constructErrorMessage(error)
                InstabugCore.reportError(error, message)
                InstabugSDKLogger.e(tag, message, error)
            }.getOrNull()
    }

    companion object {
        /**
         * One key for every task, so all directory work shares one queue.
         */
        private const val EXECUTOR_KEY = "SR-dir-exec"
        private const val LOG_TAG = "IBG-SR"
        private const val SESSION_REPLAY_DIRECTORY = "session-replay"
    }
}
