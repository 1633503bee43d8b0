/*
 * Records timestamps for the phases of an OkHttp call into a 16-slot array for each call, then
 * copies them onto that call's network log when the call finishes. onCallStart decides once
 * whether spans are enabled and, if so, has networkLogExecutor create the array. Every later event
 * except onConnectionReleased passes its write to that executor and locks on the Call object. Most
 * events write a fixed phase slot; the first of several start events fills slot 0, and the call
 * end or a failure fills slot 15. onCallEnd, onCallFailed and onCallCanceled set the log's timing
 * fields, end the log in the repository and discard the array.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_network_log_repository.NetworkLogRepository
import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLog
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import okhttp3.Call
import java.util.WeakHashMap

/**
 * The order in which networkLogExecutor runs the deferred steps decides whether a phase write
 * finds its array. latencySpansMapper turns the finished capture array into the span string stored
 * on the log.
 */
class NetworkLatencySpansListener(
    private val networkLogExecutor: (Runnable) -> Unit,
    private val latencySpansMapper: Mapper<Array<EventTimeMetricCapture?>, String?>,
    private val networkLogRepository: NetworkLogRepository
) : NetworkEventListener {

    /**
     * Keys are held weakly, so an entry for a call that never ends disappears once the Call is
     * unreachable; otherwise endCaptures removes it. A missing entry is what every writer checks
     * for: with spans off, or after the call has ended, writes find null and do nothing.
     */
    private val capturesByCall: MutableMap<Call, Array<EventTimeMetricCapture?>> =
        WeakHashMap<Call, Array<EventTimeMetricCapture?>>()

    override fun onCallStart(call: Call) {
        // The repository log is taken here on the OkHttp thread, before the interceptor can start
        // and end it, so both share one log; every later step is handed to networkLogExecutor.
        // Any failure is reported as a non-fatal rather than propagated into the network call.
        val spansEnabled = try {
            // The setting is read on the calling thread. The repository log is created only when
            // the setting returns true, and a throw from either step counts as disabled.
            ApmNetworkInterceptorHelper.isNetworkSpansEnabled()
                .also { if (it) networkLogRepository.createNetworkLog(call) }
        } catch (e: Throwable) {
            IBGDiagnostics.reportNonFatal(
                e,
                "Error occurred while capturing network latency spans: " + e.message
            )
            false
        }
        // This branch uses the value captured above, so an array is created only when
        // createNetworkLog returned normally.
        networkLogExecutor {
            try {
                if (spansEnabled) {
                    createCaptures(call)
                }
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onDnsStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // DNS start is one candidate for the call start: slot 0 takes it only if empty. Slot 1 is
        // then written, and if a previous lookup already filled slot 1, it and every later slot
        // are cleared first.
        networkLogExecutor {
            try {
                setStartCapture(call, capture)
                setCapture(call, DNS_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onDnsEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, DNS_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onConnectStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // Connect start is another candidate for slot 0, used when no DNS start arrived before it.
        networkLogExecutor {
            try {
                setStartCapture(call, capture)
                setCapture(call, CONNECT_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onSecureConnectStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, SECURE_CONNECT_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onSecureConnectEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, SECURE_CONNECT_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onConnectEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, CONNECT_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onConnectionAcquired(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // Only fills slot 0, and only when no DNS or connect start has already done so; acquiring
        // a connection has no phase slot of its own.
        networkLogExecutor {
            try {
                setStartCapture(call, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    /**
     * Releasing a connection adds no capture, and nothing is queued on the executor.
     */
    override fun onConnectionReleased(
        call: Call,
        capture: EventTimeMetricCapture
    ) = Unit

    override fun onRequestHeadersStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // Request headers start is the last candidate for slot 0, after DNS start, connect start
        // and connection acquired.
        networkLogExecutor {
            try {
                setStartCapture(call, capture)
                setCapture(call, SEND_REQUEST_HEADERS_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onRequestHeadersEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, SEND_REQUEST_HEADERS_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onRequestBodyStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, SEND_REQUEST_BODY_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onRequestBodyEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, SEND_REQUEST_BODY_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onResponseHeadersStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, RECEIVE_RESPONSE_HEADERS_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onResponseHeadersEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, RECEIVE_RESPONSE_HEADERS_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    /**
     * Cancelling ends the entry without an end capture, so slot 15 stays empty unless onFailure
     * filled it.
     */
    override fun onCallCanceled(call: Call) {
        networkLogExecutor {
            try {
                endCaptures(call)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onResponseBodyStart(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, RECEIVE_RESPONSE_BODY_START_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onFailure(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // Uses setCapture rather than the write-if-absent path, so a second failure replaces the
        // first in slot 15.
        networkLogExecutor {
            try {
                setCapture(call, CALL_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    /**
     * A failed call is handled exactly as an ended one: slot 15 is filled if empty, then the entry
     * is finished.
     */
    override fun onCallFailed(
        call: Call,
        capture: EventTimeMetricCapture
    ) = onCallEnd(call, capture)

    override fun onResponseBodyEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        networkLogExecutor {
            try {
                setCapture(call, RECEIVE_RESPONSE_BODY_END_IDX, capture)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    override fun onCallEnd(
        call: Call,
        capture: EventTimeMetricCapture
    ) {
        // Slot 15 must be written before endCaptures reads the array and removes it; in the
        // reverse order the end time would be lost.
        networkLogExecutor {
            try {
                setEndCapture(call, capture)
                endCaptures(call)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: " + e.message
                )
            }
        }
    }

    /**
     * If slot idx already holds a capture, this phase is starting again, so that slot and every
     * later one are cleared before the write. For example, a second onConnectStart when slots 3 to
     * 8 are filled leaves the new capture in 3 and nulls in 4 to 15, while slots 0 to 2 stay.
     * Returns the array, or null when the call has none.
     */
    private fun setCapture(call: Call, idx: Int, capture: EventTimeMetricCapture?): Array<EventTimeMetricCapture?>? =
        synchronized(call) {
            getCaptures(call)?.apply {
                clearCapturesFrom(this, idx, call)
                this[idx] = capture
            }
        }


    /**
     * Slot 0 has no named constant. The first of DNS start, connect start, connection acquired or
     * request headers start to arrive owns it for the rest of the call.
     */
    private fun setStartCapture(call: Call, capture: EventTimeMetricCapture?) =
        setCaptureIfAbsent(call, 0, capture)

    /**
     * The end slot is CAPTURE_COUNT - 1, which is CALL_END_IDX (15), shared with phase failures.
     * Since the write is only-if-absent, a failure already stored there is kept and the call end
     * capture is dropped.
     */
    private fun setEndCapture(call: Call, capture: EventTimeMetricCapture?) =
        setCaptureIfAbsent(call, CAPTURE_COUNT - 1, capture)

    /**
     * Writes only into an empty slot, under the same Call lock as setCapture, and does nothing
     * when the call has no array.
     */
    private fun setCaptureIfAbsent(
        call: Call,
        idx: Int,
        eventTimeMetricCapture: EventTimeMetricCapture?
    ) =
        synchronized(call) {
            getCaptures(call)?.apply {
                if (this[idx] == null) {
                    this[idx] = eventTimeMetricCapture
                }
            }
        }


    /**
     * Clears nothing when the slot at startIdx is still empty, so a phase seen for the first time
     * leaves later slots alone. Java monitors are reentrant, so this nested lock on the same Call
     * does not block when it is called from inside setCapture.
     */
    private fun clearCapturesFrom(
        captures: Array<EventTimeMetricCapture?>,
        startIdx: Int,
        call: Call
    ) {
        synchronized(call) {
            val endIdx = captures.size - 1
            if (captures[startIdx] != null && startIdx <= endIdx) {
                for (i in startIdx..endIdx) {
                    captures[i] = null
                }
            }
        }
    }

    /**
     * This is an unlocked map read; setCapture, setCaptureIfAbsent and endCaptures call it while
     * holding the Call lock.
     */
    private fun getCaptures(call: Call) = capturesByCall[call]

    /**
     * Does its work at most once per array. After the remove, a second end event, such as a cancel
     * followed by a failure, finds null and skips. The spans setting is read again here, so
     * turning spans off mid-call still ends the repository log and drops the array but leaves the
     * log's timing fields unset. Returns the removed array, or null.
     */
    private fun endCaptures(call: Call) = synchronized(call) {
        val captures = getCaptures(call)
        if (captures != null) {

            val networkLog: OkHttpApmNetworkLog? =
                if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) networkLogRepository.findNetworkLog(call) else null

            if (networkLog != null) {
                populateNetworkLog(networkLog, call, captures)
            }
            // The log is ended whether or not it was found and populated.
            networkLogRepository.end(call, null)
            capturesByCall.remove(call)
        } else {
            null
        }
    }


    /**
     * Example: slot 0 with nanoTime 1000 and slot 15 with nanoTime 5000 give a min of 1000 and a
     * max of 5000. Empty slots count as 0 in the max, and a missing slot 0 sets both the start and
     * the min to 0.
     */
    private fun populateNetworkLog(
        networkLog: OkHttpApmNetworkLog,
        call: Call,
        captures: Array<EventTimeMetricCapture?>
    ) {
        synchronized(call) {
            //Set start time
            networkLog.setStartTime(
                captures[0]?.timeStampMicro ?: 0L
            )

            // Set min time
            networkLog.setMinTime(
                captures[0]?.nanoTime ?: 0L
            )

            // set max time
            networkLog.setMaxTime(
                captures
                    .maxOfOrNull { capture -> capture?.nanoTime ?: 0L } ?: 0L
            )

            // map latency span events
            networkLog.setLatencySpansJsonString(
                latencySpansMapper.map(captures)
            )
        }
    }

    /**
     * Replaces any array already stored for this call, which resets all 16 slots to null.
     */
    private fun createCaptures(call: Call) {
        capturesByCall[call] =
            arrayOfNulls(CAPTURE_COUNT)
    }

    /**
     * The indices follow the order of OkHttp events, with one start slot and one end slot for each
     * phase; slot 0, the call start, has no constant.
     */
    companion object {

        const val DNS_START_IDX: Int = 1
        const val DNS_END_IDX: Int = 2

        const val CONNECT_START_IDX: Int = 3
        const val SECURE_CONNECT_START_IDX: Int = 4
        const val SECURE_CONNECT_END_IDX: Int = 5
        const val CONNECT_END_IDX: Int = 6

        const val SEND_REQUEST_HEADERS_START_IDX: Int = 7
        const val SEND_REQUEST_HEADERS_END_IDX: Int = 8

        const val SEND_REQUEST_BODY_START_IDX: Int = 9
        const val SEND_REQUEST_BODY_END_IDX: Int = 10

        const val RECEIVE_RESPONSE_HEADERS_START_IDX: Int = 11
        const val RECEIVE_RESPONSE_HEADERS_END_IDX: Int = 12

        const val RECEIVE_RESPONSE_BODY_START_IDX: Int = 13
        const val RECEIVE_RESPONSE_BODY_END_IDX: Int = 14

        /**
         * Call end or failure, the slot NetworkLatencySpanMapper marks spans `fail` by.
         */
        const val CALL_END_IDX: Int = 15

        /**
         * 16 slots: 0 for the start, 1 to 14 for the phases, and 15 for the end or a failure;
         * setEndCapture derives its slot from this count.
         */
        const val CAPTURE_COUNT: Int =
            CALL_END_IDX + 1
    }
}
