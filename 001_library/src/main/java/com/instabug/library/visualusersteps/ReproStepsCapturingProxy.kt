/*
 * Joins the step-recording contract and the configuration-driven switch in one type.
 */
package com.instabug.library.visualusersteps

internal interface ReproStepsCapturingProxy : ReproStepsCaptor, ReproCapturingProxy
