/*
 * Unchecked exception carrying only a message, for repro steps failures.
 */
package com.instabug.library.visualusersteps

internal class ReproStepsException(
    message: String
) : RuntimeException(message)
