/*
 * Builds a short description of a tapped area from the texts visible inside a parent view. The
 * constructor walks the hierarchy breadth-first for up to four levels and at most 60 views. It
 * keeps the texts of up to 20 visible, non-excluded text views with their screen positions, and
 * sorts them with StepComparator. buildDescription then joins them into the label template.
 */
package com.instabug.library.visualusersteps

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.instabug.library.util.StringUtility
import java.lang.ref.WeakReference

/**
 * Extracts the labels that are used to describe the tapped view.
 * Initially, it only requires a reference to the parent.
 */
internal class UiLabelBuilder(
    baseView: ViewGroup,
    private val labelTemplate: String = "UI that contains \"%s\""
) {
    private val textLabels: MutableList<TextLabel> = mutableListOf()
    private val visibleViews: MutableList<WeakReference<View>> = mutableListOf()
    private val firstLevelViews: MutableList<WeakReference<ViewGroup>> = mutableListOf()
    private val secondLevelViews: MutableList<WeakReference<ViewGroup>> = mutableListOf()
    private val thirdLevelViews: MutableList<WeakReference<ViewGroup>> = mutableListOf()
    private val labelBuilder: StringBuilder = StringBuilder()

    init {
        collectViews(baseView)
        collectTextLabels()
        sortLabels()
    }

    // The view collecting is limited to 60 views
    private fun collectViews(baseView: ViewGroup) {
        // Level one holds the base view's children; each later call expands the previous level,
        // and the last passes null so the fourth level's view groups are not kept.
        collectChildren(baseView, firstLevelViews)
        collectLevel(firstLevelViews, secondLevelViews)
        collectLevel(secondLevelViews, thirdLevelViews)
        collectLevel(thirdLevelViews, null)
    }

    /**
     * Collects the children of the current level views; child view groups are kept
     * for the deeper level only when a deeper level list is given
     */
    private fun collectLevel(
        currentLevelViews: List<WeakReference<ViewGroup>>,
        deeperLevelViews: MutableList<WeakReference<ViewGroup>>?
    ) {
        for (index in currentLevelViews.indices) {
            if (visibleViews.size >= maxVisibleViewsCount) {
                return
            }
            // Skips groups already reclaimed by the garbage collector.
            val view = currentLevelViews[index].get() ?: continue
            collectChildren(view, deeperLevelViews)
        }
    }

    private fun collectChildren(
        currentView: ViewGroup,
        deeperLevelViews: MutableList<WeakReference<ViewGroup>>?
    ) {
        for (viewIndex in 0 until currentView.childCount) {
            // With the 60-view cap, a base view with 70 children contributes only its first 60,
            // and the deeper levels then add nothing.
            if (visibleViews.size >= maxVisibleViewsCount) return
            visibleViews.add(WeakReference(currentView.getChildAt(viewIndex)))
            if (currentView.getChildAt(viewIndex) is ViewGroup && deeperLevelViews != null) {
                deeperLevelViews.add(WeakReference(currentView.getChildAt(viewIndex) as ViewGroup))
            }
        }
    }

    private fun collectTextLabels() {
        visibleViews.forEach { visibleView ->
            val view = visibleView.get()
            if (view is TextView) {
                val text = getTextOrNull(view)
                if (text.isNullOrEmpty().not()) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val x = location[0]
                    val y = location[1]
                    // Position is taken on screen at build time and passed as y, then x.
                    textLabels.add(TextLabel(text!!, y, x))
                }
            }
            // Checked after each view, and at most one label is added per view, so collection
            // stops at exactly 20 labels.
            if (textLabels.size == maxViewsConsidered) return
        }
    }

    private fun getTextOrNull(textView: TextView?): String? {
        return if (isVisible(textView) && !isExcluded(textView!!)) {
            textView.text.toString()
        } else {
            null
        }
    }

    private fun sortLabels() {
        textLabels.sortWith(StepComparator)
    }

    fun buildDescription(): String? {
        textLabels.forEach { textLabel ->
            val text = textLabel.text
            val addSeparatorLength: Int = if (labelBuilder.isNotEmpty()) {
                separatorLength
            } else {
                0
            }

            // Remaining room under 500 characters after the separator. For example, with 495
            // characters already built the next label is trimmed to 2, and from 497 on every
            // remaining label is skipped.
            var substringLength = maxLabelLength - labelBuilder.length - addSeparatorLength
            if (substringLength <= 0) return@forEach

            val substring: String = StringUtility.trimString(text, substringLength)
            // Make sure a new label isn't added to the list in the last 3 characters
            // Anyway the label will be truncated
            if (addSeparatorLength > 0) {
                labelBuilder.append(" - ")
            }
            labelBuilder.append(substring)
        }
        // Returns null when nothing, or only whitespace text, was added. Otherwise it fills the
        // template, e.g. "UI that contains \"OK - Cancel\"" for labels OK and Cancel in that
        // order.
        return if (labelBuilder.isBlank()) {
            null
        } else String.format(labelTemplate, labelBuilder)
    }

    companion object {
        private const val maxVisibleViewsCount = 60
        private const val maxViewsConsidered = 20
        private const val maxLabelLength = 500
        private const val separatorLength = 3
    }
}
