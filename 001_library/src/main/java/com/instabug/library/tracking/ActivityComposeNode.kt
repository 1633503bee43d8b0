/*
 * Represents an activity as a screen node that can hold child screens: its Screen members are
 * answered by the delegate, fragment handling comes from FragmentScreenNode, and adding, finding
 * and removing children is forwarded to a ScreenChildren holder.
 */
package com.instabug.library.tracking

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

class ActivityComposeNode(
    private val delegate: Screen,
    fragmentManager: FragmentManager?
) : FragmentScreenNode(fragmentManager), ScreenNode, Screen by delegate {

    private val nodes = ScreenChildren()

    override val children: List<Screen> get() = nodes.children

    override fun addChild(child: Screen) {
        nodes.addChild(child)
    }

    override fun getChild(childId: Int): Screen? {
        return nodes.getChild(childId)
    }

    override fun removeChild(childId: Int) {
        nodes.removeChild(childId)
    }

    object ActivityComposeNodeFactory {

        /**
         * The node id is the activity's hashCode(), and the fragment manager is null for any
         * activity that is not a FragmentActivity.
         */
        fun createComposeActivity(activity: Activity) = ActivityComposeNode(
            ActivityNodeInfo(
                id = activity.hashCode(),
                simpleName = activity::class.java.simpleName,
                fullName = activity::class.java.name
            ),
            fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager
        )
    }
}
