/*
 * Records the time of each OkHttp call phase in a 16-slot array per call. When the call ends or
 * fails, it copies the start time, the end time and a mapped spans string onto that call's network
 * log. Each listener callback wraps its work in a Runnable for the executor function and reports
 * any Throwable as a non-fatal instead of rethrowing it. callStart has to run first, because it
 * opens the repository log and creates the array only while network spans are enabled. Any capture
 * that runs when the call has no array is a no-op. end removes the array. Slot 0 holds the request
 * start, slots 1–14 the phases in order, and slot 15 the failure.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepository
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import okhttp3.Call
import java.util.WeakHashMap

/**
 *  Every event-capturing operation is handed to [networkLogExecutor] as a [Runnable],
 *  so the caller decides on which thread the capturing takes place.
 **/
internal class NetworkLatencyEventCaptorImpl(
    private val networkLogExecutor: (Runnable) -> Unit,
    private val networkLatencySpansMapper: Mapper<Array<EventTimeMetricCapture?>, @JvmSuppressWildcards String>,
    private val networkLogRepository: APMNetworkLogRepository
) : NetworkLatencyEventCaptor {

    // event times per call, weakly keyed by the call
    private val eventTimesMap: MutableMap<Call, Array<EventTimeMetricCapture?>> = WeakHashMap()

    /**
     * Returns the removed array, or null when callStart never made one or an earlier end already
     * removed it, so a second end does nothing. The repository log is ended whenever an array
     * existed, even if spans have since been disabled. Only the copying of captured data depends
     * on the flag and on the repository still holding a log.
     */
    private fun end(call: Call): Array<EventTimeMetricCapture?>? = synchronized(call) {
        // events may already have been removed by an earlier end
        val eventArray = eventTimesMap[call]
        if (eventArray != null) {
            if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) {
                val existingNetworkLog = networkLogRepository.get(call)
                if (existingNetworkLog != null) {
                    collectCapturedData(existingNetworkLog, call, eventArray)
                }
            }
            // The log is filled in before the repository is told to end it, so the timings are
            // present at that point.
            networkLogRepository.end(call)
            eventTimesMap.remove(call)
        }
        return@synchronized eventArray
    }

    /**
     * Reads timings from the array into the log. If slot 0 is empty, both start fields become 0.
     * The end is the largest nanoTime over all slots, with empty slots counted as 0. Example: slot
     * 0 nano 100, slot 2 nano 250, slot 14 nano 900 gives start 100 and end 900. If every slot is
     * empty, maxByOrNull returns the null first element and the end becomes 0.
     */
    private fun collectCapturedData(
        networkLog: OkHttpAPMNetworkLog,
        call: Call,
        events: Array<EventTimeMetricCapture?>
    ) {
        synchronized(call) {
            networkLog.apply {
                startTime = events[0]?.timeStampMicro ?: 0
                startTimeNanos = events[0]?.nanoTime ?: 0
                endTimeNanos = events.maxByOrNull { it?.nanoTime ?: 0 }?.nanoTime ?: 0
                latencySpansJsonString = networkLatencySpansMapper.map(events)
            }
        }
    }

    /**
     * Always overwrites the slot, clearing stale redirect data first. It returns the call's array,
     * or null when no array exists, in which case nothing is written.
     */
    private fun captureEventTimeMetric(
        call: Call,
        event: Int,
        eventTimeMetric: EventTimeMetricCapture?,
    ): Array<EventTimeMetricCapture?>? {
        return synchronized(call) {
            getEventTimesArray(call)?.apply {
                // Clearing runs before the store. Otherwise the refilled slot would be seen as
                // occupied and wiped along with the later ones.
                clearRedirectDataIfPossible(this, event, call)
                // register event time at index
                this[event] = eventTimeMetric
            }
        }
    }

    /**
     * dnsStart, connectStart, requestHeadersStart and requestBodyStart all call this. Because slot
     * 0 is never overwritten, the earliest of them sticks. Redirect clearing starts at the
     * incoming event's slot, which is never 0, so a redirect keeps the original start.
     */
    private fun captureRequestStartedIfPossible(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        return captureNonOverrideEventTimeMetric(
            call, 0, eventTimeMetric
        )
    }

    /**
     * Called only from callFailed. It leaves a time already recorded by onStageFailed in slot 15
     * untouched.
     */
    private fun captureRequestFailedIfPossible(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        return captureNonOverrideEventTimeMetric(
            call, 15, eventTimeMetric
        )
    }

    /**
     * Writes the slot only while it is empty, so the first value wins. Returns null without
     * writing when the call has no array.
     */
    private fun captureNonOverrideEventTimeMetric(
        call: Call,
        event: Int,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        return synchronized(call) {
            getEventTimesArray(call)?.apply {
                // don't override existing value
                if (this[event] == null) {
                    this[event] = eventTimeMetric
                }
            }
        }
    }

    /**
     *  A redirect replays the request phases on the same call, so when the slot of the
     *  incoming event is already filled, that slot and every later one hold data of the
     *  previous attempt and are cleared before the new value is stored.
     *
     *  @param [eventTimesArray] timestamp array of event metrics
     *  @param [event] event that is about to take place, should override, and clear if needed
     **/
    private fun clearRedirectDataIfPossible(
        eventTimesArray: Array<EventTimeMetricCapture?>,
        event: Int,
        call: Call
    ) {
        synchronized(call) {
            // Example: with slots 0–6 filled, an incoming event 3 clears slots 3 through 15 and
            // then stores the new slot 3, while slots 0–2 survive. An incoming 15 clears only slot
            // 15.
            val lastIndex = eventTimesArray.lastIndex
            // clear data
            if (eventTimesArray[event] != null && event <= lastIndex) {
                for (i in event..lastIndex) {
                    eventTimesArray[i] = null
                }
            }
        }
    }

    private fun getEventTimesArray(call: Call): Array<EventTimeMetricCapture?>? {
        return eventTimesMap[call]
    }

    /**
     * Sixteen slots, indexes 0–15, match the event numbers used by the callbacks below. A slot
     * still null at the end means that phase never happened.
     */
    private fun createEventTimesArray(call: Call) {
        val eventTimeMetricCaptures = arrayOfNulls<EventTimeMetricCapture>(16)
        for (i in 0..15)
        {
            eventTimeMetricCaptures[i] = null
        }
        // one slot per event
        eventTimesMap[call] = eventTimeMetricCaptures
    }

    /**
     * Keep track of the calls.
     */
    override fun callStart(call: Call) {
        // If this Runnable runs after an event's Runnable, that event finds no array and is lost.
        // The order in which networkLogExecutor runs tasks therefore decides what gets captured.
        networkLogExecutor(Runnable {
            try {
                // With spans disabled, no array is created, so every later callback for this call
                // does nothing and end skips the repository.
                if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) {
                    networkLogRepository.start(call)
                    createEventTimesArray(call)
                }
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun dnsStart(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // The request-start slot is filled before the phase slot. Redirect clearing at
                // slot 1 never reaches slot 0, so both values stay.
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 1, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun dnsEnd(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // When a redirect repeats DNS, the earlier dnsStart has already cleared this slot
                // and the ones after it.
                captureEventTimeMetric(call, 2, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun connectStart(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // A connection can start without a DNS lookup, so this may be the first phase that
                // sets the request start.
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 3, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun secureConnectStart(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // The TLS slots 4 and 5 stay null for calls that make no secure handshake, and the
                // mapper receives them as null.
                captureEventTimeMetric(call, 4, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun secureConnectEnd(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                captureEventTimeMetric(call, 5, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun connectEnd(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // Slot 6 comes after the TLS slots, so a repeated connection attempt clears the
                // handshake times of the earlier attempt as well.
                captureEventTimeMetric(call, 6, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun requestHeadersStart(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // A call that reuses a connection skips DNS and connect, so the header start can
                // be the first value in slot 0.
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 7, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun requestHeadersEnd(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // Same pattern as the other phase ends: overwrite slot 8 and clear anything later
                // left by a previous attempt.
                captureEventTimeMetric(call, 8, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun requestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                // Calls without a request body never reach this, leaving slots 9 and 10 empty.
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 9, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun requestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                captureEventTimeMetric(call, 10, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun responseHeadersStart(
        call: Call, eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // Response header times use slots 11 and 12. A redirect response filling these
                // again triggers clearing from that slot onward.
                captureEventTimeMetric(call, 11, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun responseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                captureEventTimeMetric(call, 12, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun responseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                // Slots 13 and 14 are usually the latest times and so usually become endTimeNanos
                // in collectCapturedData.
                captureEventTimeMetric(call, 13, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun responseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                // If the call has already ended, the array is gone and this write is dropped.
                captureEventTimeMetric(call, 14, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun callEnd(call: Call) {
        networkLogExecutor(Runnable {
            try {
                // end is shared with callFailed. Whichever runs first writes the log, and the
                // other finds no array.
                end(call)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun onStageFailed(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor(Runnable {
            try {
                // Unlike callFailed, this overwrites slot 15. Being the last index, the redirect
                // clearing touches only slot 15.
                captureEventTimeMetric(call, 15, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }

    override fun callFailed(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ) {
        networkLogExecutor(Runnable {
            try {
                // The failure time is stored before end runs, so it takes part in the maximum used
                // for endTimeNanos.
                captureRequestFailedIfPossible(call, eventTimeMetric)
                end(call)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e,
                    "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        })
    }
}
