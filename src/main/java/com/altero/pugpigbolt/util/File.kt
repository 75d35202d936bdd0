package com.altero.pugpigbolt.util

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.max

/**
 * Later of modification and access time, in epoch milliseconds. Any IOException, including a
 * missing file, yields 0, so unreadable files sort as oldest.
 */
val File.lastAccessed: Long
    get() = try {
        val attr = Files.readAttributes(this.toPath(), BasicFileAttributes::class.java)
        max(
            attr.lastModifiedTime().toMillis(),
            attr.lastAccessTime().toMillis(),
        )
    } catch (e: IOException) {
        0
    }

/**
 * Writes bytes to a file location, ensuring the write is atomic. If several writers are writing to the same
 * location, at most one write will be applied in full.
 *
 * @receiver File File location to write to
 * @param bytes ByteArray Data to write
 */
fun File.writeAtomically(bytes: ByteArray) {
    // AtomicFile writes to a separate file and only replaces the target on finishWrite, so readers
    // never see a partial write. No failWrite is called if write throws.
    val file = AtomicFile(this)
    val stream: FileOutputStream = file.startWrite()
    stream.write(bytes)
    file.finishWrite(stream)
}
