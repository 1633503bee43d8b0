/*
 * Sorts TextLabel values by their own compareTo; a null argument throws on !!.
 */
package com.instabug.library.visualusersteps

internal object StepComparator : Comparator<TextLabel?> {
    override fun compare(o1: TextLabel?, o2: TextLabel?): Int {
        return o1!!.compareTo(o2!!)
    }
}
