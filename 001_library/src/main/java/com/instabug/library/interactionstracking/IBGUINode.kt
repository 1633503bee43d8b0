/*
 * Describes one UI element as a node that touch resolution can walk. The resolver checks
 * isValidTouchTarget, descends through getChildCount and getChildAt while isAContainer holds,
 * ranks overlapping children by getZOrder, and labels flings using isScrollable or isSwipeable.
 * The remaining methods describe the node and convert it into a touched view, a rect or a user
 * step.
 */
package com.instabug.library.interactionstracking

import android.content.Context
import android.graphics.Rect
import androidx.annotation.IntDef
import com.instabug.library.model.UserStep
import com.instabug.library.visualusersteps.TouchedView
import java.util.concurrent.Future

interface IBGUINode {
    @Type
    val type: Int

    /**
     * IBG components are not meant to be targets within our interaction tracking,
     * this helps distinguishing self components from others components.
     */
    fun isIBGView(): Boolean

    fun isVisible(): Boolean

    fun isClickable(): Boolean

    fun isLongClickable(): Boolean

    fun getChildCount(): Int

    fun isTouchWithinBounds(x: Float, y: Float): Boolean

    fun getChildAt(index: Int): IBGUINode?

    fun isPrivate(): Boolean

    fun isAContainer(): Boolean

    fun getZOrder(): Float

    fun isScrollable(): Boolean

    fun isSwipeable(): Boolean

    fun getComponentClassName(): String

    fun asTouchedView(): Future<TouchedView?>?

    fun asRect(): Rect?

    fun asUserStep(gesture: String, holder: Context): UserStep

    fun isCheckable(): Boolean

    fun isChecked(): Boolean

    /**
     * Accepts every node by default. An override returning false makes non-fling gestures skip
     * this node and fall back to its container.
     */
    fun isValidTappableTarget(): Boolean {
        return true
    }

    fun isIBGComponent(ibgComponentsIds: IntArray): Boolean

    fun isMovableWithProgress(): Boolean

    /**
     * Rejects hidden nodes, nodes outside the point and IBG nodes before any of their children are
     * visited.
     */
    fun isValidTouchTarget(x: Float, y: Float): Boolean {
        return !isIBGView() && isVisible() && isTouchWithinBounds(x, y)
    }

    fun isTextField(): Boolean

    fun isFocusable(): Boolean

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(Type.UNDEFINED, Type.LABEL, Type.INPUT_FIELD, Type.MEDIA)
    annotation class Type {
        companion object {
            const val UNDEFINED = 0
            const val LABEL = 1
            const val INPUT_FIELD = 2
            const val MEDIA = 4
        }
    }
}
