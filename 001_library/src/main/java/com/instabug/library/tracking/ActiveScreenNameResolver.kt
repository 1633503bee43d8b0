package com.instabug.library.tracking

/**
 * The current screen is the active one activated last, found only under active screens.
 */
internal class ActiveScreenNameResolver : ScreenNameResolver() {

    override fun searchScreen(node: ScreenNode): Screen? {
        var current: Screen? = null
        ScreenNode.NodeTraversal.traverse(node, Screen::isActive) { screen ->
            if (current.let { it == null || screen.activationTime >= it.activationTime }) current = screen
        }
        return current
    }
}
