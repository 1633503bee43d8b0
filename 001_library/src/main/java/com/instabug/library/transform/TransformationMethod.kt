package com.instabug.library.transform

/** Marks a function that the build's bytecode transform inserts calls to. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationMethod
