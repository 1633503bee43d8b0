/*
 * Adapts one Android View to the UI node interface of touch tracking. Its kind, visibility and
 * gestures come from the view's class and flags, its children are wrapped through the transformer
 * on each getChildAt, and its bounds come from its location on screen. asUserStep and
 * asTouchedView turn the view's label, class and current screen into tracking records.
 */
package com.instabug.library.interactionstracking

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsSeekBar
import android.widget.AdapterViewAnimator
import android.widget.Checkable
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ScrollingView
import androidx.viewpager.widget.ViewPager
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.UserStep
import com.instabug.library.usersteps.UserStepsMessageGenerator
import com.instabug.library.util.TimeUtils
import com.instabug.library.visualusersteps.TouchedView
import com.instabug.library.visualusersteps.UiLabelBuilder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * An [IBGUINode] over a view of the window; its children are wrapped by [transformer].
 */
internal class IBGLegacyViewUINode(
    private val view: View,
    private val transformer: UINodeTransformer<View>
) : IBGUINode {

    /**
     * EditText is checked before TextView because it extends TextView; otherwise input fields
     * would report as labels.
     */
    override val type: Int
        get() = when (view) {
            is EditText -> IBGUINode.Type.INPUT_FIELD
            is TextView -> IBGUINode.Type.LABEL
            is ImageView -> IBGUINode.Type.MEDIA
            else -> IBGUINode.Type.UNDEFINED
        }

    override fun isIBGView(): Boolean = view.javaClass.name.startsWith("com.instabug.")

    /**
     * isShown is false when the view is detached or when it or an ancestor is not VISIBLE; zero
     * alpha also counts as hidden.
     */
    override fun isVisible(): Boolean = view.isShown && view.alpha > 0f

    override fun isClickable(): Boolean = view.isClickable

    override fun isLongClickable(): Boolean = view.isLongClickable

    override fun getChildCount(): Int = (view as? ViewGroup)?.childCount ?: 0

    /**
     * Coordinates truncate to ints and the right and bottom edges are exclusive: for a
     * 100-pixel-wide view at x 0, 99.9 is inside and 100 is not.
     */
    override fun isTouchWithinBounds(x: Float, y: Float): Boolean =
        asRect().contains(x.toInt(), y.toInt())

    /**
     * A new wrapper is made per call; an out-of-range index gets null from ViewGroup.getChildAt
     * and so null here.
     */
    override fun getChildAt(index: Int): IBGUINode? =
        (view as? ViewGroup)?.getChildAt(index)?.let(transformer::transform)

    override fun isPrivate(): Boolean = view.isViewPrivate

    override fun isAContainer(): Boolean = view is ViewGroup

    override fun getZOrder(): Float = view.z

    override fun isScrollable(): Boolean =
        view is ScrollView || view is HorizontalScrollView || view is AbsListView || view is ScrollingView

    override fun isSwipeable(): Boolean = view is ViewPager || view is AdapterViewAnimator

    override fun getComponentClassName(): String = view.javaClass.name

    /**
     * The label is read on the main thread.
     */
    override fun asTouchedView(): Future<TouchedView?> =
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CompletableFuture.completedFuture(TouchedView(label()))
        } else {
            // Off the main thread the task is posted to the main looper, and get on the returned
            // future blocks until it has run there.
            FutureTask<TouchedView?> { TouchedView(label()) }.also { Handler(Looper.getMainLooper()).post(it) }
        }

    override fun asRect(): Rect {
        // A 200 by 80 view whose top left is at (40, 300) on screen yields the rect (40, 300, 240,
        // 380).
        val location = IntArray(2).also(view::getLocationOnScreen)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    override fun asUserStep(gesture: String, holder: Context): UserStep {
        val label = label()
        val viewType = getComponentClassName()
        val screenName = InstabugCore.getCurrentView()
        // getResourceEntryName throws for ids with no resource entry, such as generated ones;
        // runCatching turns that into a null name.
        val resourceName = view.id.takeIf { it != View.NO_ID }
            ?.let { runCatching { holder.resources.getResourceEntryName(it) }.getOrNull() }
        return UserStep().apply {
            timeStamp = TimeUtils.currentTimeMillis()
            type = gesture
            message = UserStepsMessageGenerator.generateUserActionStepMessage(gesture, viewType, resourceName, label, screenName)
            args = UserStep.Args(gesture, label, viewType, screenName)
        }
    }

    override fun isCheckable(): Boolean = view is Checkable

    override fun isChecked(): Boolean = (view as? Checkable)?.isChecked ?: false

    override fun isIBGComponent(ibgComponentsIds: IntArray): Boolean = view.id in ibgComponentsIds

    override fun isMovableWithProgress(): Boolean = view is AbsSeekBar

    override fun isTextField(): Boolean = view is EditText

    override fun isFocusable(): Boolean = view.isFocusable

    /**
     * A private view has no label; an EditText reports its hint, not its typed text, and empty
     * TextView text becomes null.
     */
    private fun label(): String? = when {
        isPrivate() -> null
        view is EditText -> view.hint?.toString()
        view is TextView -> view.text?.toString()?.takeIf { it.isNotEmpty() }
        view is ViewGroup -> UiLabelBuilder(view).buildDescription()
        else -> view.contentDescription?.toString()
    }
}
