/*
 * Registers recursive fragment callbacks when it is built, so fragments nested in child managers
 * are tracked too; subclasses supply the storage for children. Each fragment's screen is keyed by
 * its hashCode. A screen is added when the fragment's view is created, activated and reported
 * through ScreenLifecycleDispatcher on resume, deactivated on pause, and removed when the view is
 * destroyed.
 */
package com.instabug.library.tracking

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps a child screen for each fragment of [fragmentManager] while the fragment has a view.
 */
abstract class FragmentScreenNode(fragmentManager: FragmentManager?) {

    abstract fun addChild(child: Screen)

    abstract fun getChild(childId: Int): Screen?

    abstract fun removeChild(childId: Int)

    init {
        // A null manager registers nothing, so no fragment screens are ever added.
        fragmentManager?.registerFragmentLifecycleCallbacks(FragmentScreensCallbacks(), true)
    }

    private inner class FragmentScreensCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            addChild(FragmentScreen(f, v))
        }

        /**
         * Only a child that is an ActivityScreen is dispatched; 4 marks a fragment as the origin.
         */
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            (getChild(f.hashCode()) as? ActivityScreen)?.let { ScreenLifecycleDispatcher.onActivityResumed(4, it) }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            // Pausing only deactivates the screen; it stays until the fragment's view is
            // destroyed.
            getChild(f.hashCode())?.deactivate()
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            removeChild(f.hashCode())
        }
    }

    /**
     * Id, names and state come from ActivityNodeInfo, whose id is the fragment's hashCode to match
     * the lookups above. Its children come from ScreenChildren.
     */
    private class FragmentScreen(fragment: Fragment, view: View) : ActivityScreen,
        Screen by ActivityNodeInfo(fragment.hashCode(), fragment::class.java.simpleName, fragment::class.java.name),
        ScreenNode by ScreenChildren() {
        /**
         * Taken from the view passed at creation.
         */
        override val viewHashCode: Int = view.hashCode()
    }
}
