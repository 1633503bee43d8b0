package com.instabug.library.util.extenstions

import java.io.File

fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

fun <T : File> T.takeUnlessExists(): T? = takeUnless { it.exists() }

/**
 * Creates the file along with its missing parent directories.
 */
fun File.createNewFileDefensive(): Boolean {
    parentFile?.takeUnlessExists()?.mkdirs()
    return createNewFile()
}

/**
 * Deletes the file, or the directory with all it holds.
 */
fun File.deleteDefensive(): Boolean = if (isDirectory) deleteRecursively() else delete()
