package com.instabug.library.visualusersteps

/**
 * What a touched view shows the user, as a label for its step.
 */
class TouchedView(val proposedLabel: String?)
