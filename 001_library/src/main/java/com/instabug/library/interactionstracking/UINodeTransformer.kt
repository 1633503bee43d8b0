/*
 * Converts a platform UI object into an IBGUINode that touch resolution can walk.
 */
package com.instabug.library.interactionstracking

interface UINodeTransformer<In> {
    fun transform(origin: In): IBGUINode

}
