package com.instabug.library.transform

/** Marks a file whose functions the build's bytecode transform may call in place of the app's code. */
@Target(AnnotationTarget.FILE, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class TransformationClass
