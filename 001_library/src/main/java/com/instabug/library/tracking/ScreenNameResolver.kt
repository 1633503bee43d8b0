/*
 * Returns the fullName of the screen that a subclass's searchScreen finds, or "NA" when it finds
 * none.
 */
package com.instabug.library.tracking

internal abstract class ScreenNameResolver : ScreenNameProvider {

    final override fun resolveScreenName(screensRoot: ScreenNode): String = searchScreen(screensRoot)?.fullName ?: "NA"

    protected abstract fun searchScreen(node: ScreenNode): Screen?
}
