/*
 * Tells whether the app is in the background; session starts record this.
 */
package com.instabug.library.sessionV3.providers

interface ForegroundProvider {
    fun isAppInBackground(): Boolean
}
