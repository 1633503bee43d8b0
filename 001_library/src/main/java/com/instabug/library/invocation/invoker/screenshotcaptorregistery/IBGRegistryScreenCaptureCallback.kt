/*
 * Reacts to Android 14 screenshot notifications by reading the invocation manager's
 * invocationRequested property on an IO pool thread, and does nothing when the manager is null.
 */
package com.instabug.library.invocation.invoker.screenshotcaptorregistery

import android.app.Activity
import androidx.annotation.RequiresApi
import com.instabug.library.invocation.InvocationManagerContract
import com.instabug.library.util.threading.PoolProvider

@RequiresApi(34)
class IBGRegistryScreenCaptureCallback(
    private val invocationManager: InvocationManagerContract?,
) : Activity.ScreenCaptureCallback {

    override fun onScreenCaptured() {
        // The read runs on the IO pool rather than on the thread that delivers the capture
        // callback.
        PoolProvider.postIOTask {
            invocationManager?.invocationRequested
        }
    }
}
