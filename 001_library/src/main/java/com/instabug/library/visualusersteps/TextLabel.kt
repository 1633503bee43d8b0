package com.instabug.library.visualusersteps

/**
 * A text on screen at ([left], [top]); labels sort top to bottom, then left to right.
 */
internal class TextLabel(val text: String, private val top: Int, private val left: Int) : Comparable<TextLabel> {
    override fun compareTo(other: TextLabel): Int = compareValuesBy(this, other, TextLabel::top, TextLabel::left)
}
