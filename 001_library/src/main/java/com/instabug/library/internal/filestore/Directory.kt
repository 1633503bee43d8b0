/*
 * A File typed as a directory for the file-store selectors and operations.
 */
package com.instabug.library.internal.filestore

import java.io.File

open class Directory : File {
    constructor(parent: File, child: String) : super(parent, child)
    constructor(path: String) : super(path)
}
