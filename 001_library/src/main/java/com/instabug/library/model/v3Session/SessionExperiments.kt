package com.instabug.library.model.v3Session

/**
 * The experiments that were active in a session.
 */
class SessionExperiments(val experiments: List<String>)
