/*
 * Pairs a zip entry with an output File.
 */
package com.zallaria.wordsapp.Model

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO (
    val entry: ZipEntry,
    val output: File
)
