/*
 * The two points in a session's life: its start and its finish.
 */
package com.instabug.library.model.session

enum class SessionState {
    START, FINISH
}
