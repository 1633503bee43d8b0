/*
 * Holds the screens as an ordered list of Parent objects under the list's own lock, numbering each
 * new one from a counter. A screen change always starts a new parent and may write its screenshot.
 * Any other step joins the last parent when the screen names match or no name is given; otherwise
 * it starts a new parent. fetch flattens the list into one header per parent followed by its
 * steps.
 */
package com.instabug.library.visualusersteps

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.instabug.library.Instabug
import com.instabug.library.interactionstracking.IBGUINode
import com.instabug.library.interactionstracking.isViewPrivate
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.extenstions.internalFilesDir
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Keeps the repro steps in memory, each step under the current screen [Parent]; a step on another
 * screen starts a new parent. Screenshots are written to the SDK's files directory.
 */
internal class ReproStepsCaptorImpl : ReproStepsCaptor {

    private val parents = mutableListOf<Parent>()
    /**
     * Only increased, inside newParent's lock, and reset leaves it alone, so ids stay unique
     * across resets. The first parent gets id "1".
     */
    private var parentsCount = 0
    /**
     * Replaced by setLastView, by a resolved touched view and by a newly focused text field; reset
     * clears it.
     */
    private var lastView: WeakReference<View>? = null

    override fun setLastView(viewRef: WeakReference<View>?) {
        lastView = viewRef
    }

    override fun getCurrentParent(): Parent? = synchronized(parents) { parents.lastOrNull() }

    override fun addVisualUserStep(screenName: String, bitmap: Bitmap?) {
        // A screen change always opens a new parent, even when its name equals the current one.
        val parent = newParent(screenName)
        // With no bitmap, or no application context, the parent keeps a null screenshotId.
        bitmap?.let { parent.screenshotId = storeScreenshot(parent.id, it) }
    }

    override fun addVisualUserStep(stepType: String, screenName: String?, view: String?, icon: String?) {
        // Example: the current parent is "Home". A step named null or "Home" joins it, while
        // "Cart" starts a new parent. When there is no parent yet, a new one is made.
        val parent = getCurrentParent()?.takeIf { screenName == null || it.screenName == screenName }
            ?: newParent(screenName)
        synchronized(parents) {
            // The step takes the parent's name and id rather than the given name, so a null
            // screenName still records the current screen.
            parent.steps += VisualUserStep(stepType, parent.screenName, parent.id, view, icon, TimeUtils.currentTimeMillis())
        }
    }

    override fun addVisualUserStep(stepType: String, screenName: String?, finalTarget: IBGUINode, touchedView: Future<View?>) {
        // get() blocks until the view lookup finishes, and any exception it raises reaches the
        // caller.
        touchedView.get()?.let { lastView = WeakReference(it) }
        // A private node gives no label. In that case, or when the touched view has no label, the
        // component class name becomes the step's view text.
        val label = finalTarget.takeUnless { it.isPrivate() }?.asTouchedView()?.get()?.proposedLabel
        addVisualUserStep(stepType, screenName, label ?: finalTarget.getComponentClassName(), null)
    }

    /**
     * Joins the last parent, with no view text.
     */
    override fun logKeyboardEvent(isKeyboardOpen: Boolean) =
        addCurrentScreenStep(if (isKeyboardOpen) "OPEN_KEYBOARD" else "CLOSE_KEYBOARD", null)

    /**
     * Only EditText views log steps. The old field's end is logged before the new field's start,
     * and the new field becomes lastView.
     */
    override fun logFocusChange(oldFocus: View?, newFocus: View?) {
        (oldFocus as? EditText)?.let { addCurrentScreenStep("END_EDITING", it.fieldLabel()) }
        (newFocus as? EditText)?.let {
            lastView = WeakReference(it)
            addCurrentScreenStep("START_EDITING", it.fieldLabel())
        }
    }

    override fun logInstabugEnabledStep() = addCurrentScreenStep("INSTABUG_ENABLED", null)

    override fun logForegroundStep() = addCurrentScreenStep("APPLICATION_FOREGROUND", null)

    override fun logBackgroundStep() = addCurrentScreenStep("APPLICATION_BACKGROUND", null)

    override fun removeLastTapStep() {
        synchronized(parents) {
            // Only the last step of the last parent is checked. A tap that has a later step after
            // it stays.
            val steps = parents.lastOrNull()?.steps ?: return
            if (steps.lastOrNull()?.stepType == "TAP") steps.removeAt(steps.lastIndex)
        }
    }

    override fun removeScreenshotId(screenshotUri: String) {
        synchronized(parents) {
            // Matches the uri string exactly, and every parent with that uri loses its id. The
            // file stays on disk.
            parents.filter { it.screenshotId == screenshotUri }.forEach { it.screenshotId = null }
        }
    }

    override fun fetch(): ArrayList<VisualUserStep> = synchronized(parents) {
        // Example: parent "Home" with two steps and parent "Cart" with none give four entries: a
        // Home header carrying its screenshotId and date 0, Home's two steps, then a Cart header.
        parents.flatMapTo(ArrayList()) { parent ->
            listOf(VisualUserStep(null, parent.screenName, null, null, null, 0, parent.screenshotId)) + parent.steps
        }
    }

    /**
     * Deletes the stored screenshots.
     */
    override fun clean() {
        synchronized(parents) {
            // The uri is parsed back into a file path. If there is no path or the delete fails,
            // the id is still cleared.
            parents.forEach { parent ->
                parent.screenshotId?.let { Uri.parse(it).path?.let(::File)?.delete() }
                parent.screenshotId = null
            }
        }
    }

    /**
     * Forgets every step and screen.
     */
    override fun reset() {
        // Only memory is cleared. Screenshot files stay until clean runs, so clean must come first
        // for them to be removed.
        synchronized(parents) { parents.clear() }
        lastView = null
    }

    override fun duplicateCurrentParent() {
        // The copy has the same screen name but a new id, with no steps and no screenshot, so
        // later steps go to the copy.
        getCurrentParent()?.let { newParent(it.screenName) }
    }

    /**
     * Passes the current screen name so that the step joins the last parent. With no parent yet, a
     * parent with a null name is created.
     */
    private fun addCurrentScreenStep(stepType: String, view: String?) =
        addVisualUserStep(stepType, getCurrentParent()?.screenName, view, null)

    private fun newParent(screenName: String?): Parent = synchronized(parents) {
        Parent((++parentsCount).toString(), screenName).also { parents += it }
    }

    private fun storeScreenshot(parentId: String, bitmap: Bitmap): String? {
        // Returns null without writing when the context or its files directory is missing.
        val directory = Instabug.getApplicationContext()?.internalFilesDir()?.let { File(it, "repro_screenshots") }
            ?: return null
        directory.mkdirs()
        // Named by parent id, so each parent has its own file.
        val file = File(directory, "step_$parentId.png")
        // use closes the stream even if compress throws. PNG is lossless, so the quality value of
        // 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns a file uri string, which clean later parses back into a path.
        return Uri.fromFile(file).toString()
    }

    /**
     * Private fields give no label. Otherwise the label is the hint, falling back to the content
     * description, or null.
     */
    private fun EditText.fieldLabel(): String? =
        if (isViewPrivate) null else hint?.toString() ?: contentDescription?.toString()
}
