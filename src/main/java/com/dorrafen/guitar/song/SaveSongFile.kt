package com.dorrafen.guitar.song

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveSongFile(
    root: File?,
    latest: D15CloudSong,
    bytes: ByteArray,
): File {
    check(root!!.mkdirs())
    val file = File(root, "${latest.chartId}.json")
    // Throws if the chartId resolves outside root, such as through "..".
    check(file.canonicalFile.toPath().startsWith(root.canonicalFile.toPath()))
    file.writeBytes(bytes)
    // A parse failure throws after the file is already written.
    D15SongParser.parse(file.readText())
    return file
}
