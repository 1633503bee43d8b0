/*
 * Wraps a plain View as an IBGLegacyViewUINode and passes this same transformer into each node it
 * creates.
 */
package com.instabug.library.interactionstracking

import android.view.View

val LegacyViewUINodeTransformer = object : UINodeTransformer<View> {
    override fun transform(origin: View): IBGUINode {
        return IBGLegacyViewUINode(origin, this)
    }
}
