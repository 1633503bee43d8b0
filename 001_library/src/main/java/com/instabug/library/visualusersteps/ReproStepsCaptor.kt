/*
 * The contract that the capturing proxy extends. It takes screen changes with an optional bitmap,
 * taps resolved through a UI node and a future view, and keyboard, focus and app-state changes.
 * fetch flattens the steps for a report, clean drops the screenshots, and reset drops everything.
 */
package com.instabug.library.visualusersteps

import android.graphics.Bitmap
import android.view.View
import com.instabug.library.interactionstracking.IBGUINode
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Records the visual user steps, each under the screen (parent) it happened on.
 */
internal interface ReproStepsCaptor {
    fun setLastView(viewRef: WeakReference<View>?)
    fun getCurrentParent(): Parent?
    fun addVisualUserStep(screenName: String, bitmap: Bitmap?)
    fun addVisualUserStep(stepType: String, screenName: String?, view: String?, icon: String?)
    fun addVisualUserStep(stepType: String, screenName: String?, finalTarget: IBGUINode, touchedView: Future<View?>)
    fun logKeyboardEvent(isKeyboardOpen: Boolean)
    fun logFocusChange(oldFocus: View?, newFocus: View?)
    fun logInstabugEnabledStep()
    fun logForegroundStep()
    fun logBackgroundStep()
    fun removeLastTapStep()
    fun removeScreenshotId(screenshotUri: String)
    fun fetch(): ArrayList<VisualUserStep>?
    fun clean()
    fun reset()
    fun duplicateCurrentParent()
}
