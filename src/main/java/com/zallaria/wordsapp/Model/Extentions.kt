/*
 * Adds File helpers for zip archives: isZip reports whether a file opens as a zip, and unZip
 * extracts only the named entries under a root folder. unZip maps each entry to a target file and
 * drops any whose canonical path leaves the root. It then creates parent folders, copies the
 * requested non-directory entries and returns the names it wrote.
 */
package com.zallaria.wordsapp.Model

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

fun File.isZip(): Boolean {
    return try {
        val zip = ZipFile(this)
        // a failure while closing does not change the result
        try {
            zip.close()
        } catch (e: IOException) {
        }
        true
    } catch (e: IOException) {
        false
    }
}

/**
 * Appending the separator keeps a sibling such as /data/xy from counting as inside /data/x.
 */
private fun isInsideFolder(rootPath: String, file: File): Boolean {
    val path = file.canonicalPath
    val prefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
    return path == rootPath || path.startsWith(prefix)
}

fun File.unZip(files: ArrayList<String>, root: String): ArrayList<String>{
    val missingFiles = ArrayList<String>()
    val rootFolder = File(root)
    val rootPath = rootFolder.canonicalPath
    ZipFile(this).use { zip ->
        zip.entries()
            .asSequence()
            .map {
                ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
            }
            .filter { isInsideFolder(rootPath, it.output) }
            .map {
                // Parent folders are made for every kept entry, even unrequested ones, because
                // this runs before the name check.
                val parent = it.output.parentFile
                if(parent != null && !parent.exists())
                    parent.mkdirs()
                it
            }
            .filter {!it.entry.isDirectory }
            .forEach{
                if (files.contains(it.entry.name)){
                    missingFiles.add(it.entry.name)
                    zip.getInputStream(it.entry).use{input ->
                        it.output.outputStream().use{ output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
    }
    return missingFiles
}
