package com.instabug.library.util.extenstions

import android.content.Context
import com.instabug.library.util.parameterizedNullRetryLazy
import java.io.File

/**
 * Passing null asks for the root of the app-specific external files directory. Android returns
 * null when shared storage is unavailable, so callers must handle null.
 */
private val externalFilesDirLazy = parameterizedNullRetryLazy { ctx: Context -> ctx.getExternalFilesDir(null) }

private val internalFilesDirLazy = parameterizedNullRetryLazy { ctx: Context -> ctx.filesDir }

/**
 * Lazily resolves the external files directory and memoizes the result.
 *
 * @receiver Context The context to use for resolving the external files directory.
 * @return The external files directory.
 */
fun Context.externalFilesDir(): File? = externalFilesDirLazy.get(this)

/**
 * Lazily resolves the internal files directory and memoizes the result.
 *
 * @receiver Context The context to use for resolving the internal files directory.
 * @return The internal files directory.
 */
fun Context.internalFilesDir(): File? = internalFilesDirLazy.get(this)
