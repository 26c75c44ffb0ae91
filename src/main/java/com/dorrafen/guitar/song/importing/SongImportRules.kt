/*
 * Checks that an import URL is an https address with a host and no embedded credentials, tells a
 * downloaded file's type from its first bytes, and unpacks the JSON entries of a ZIP stream into a
 * directory. A ZIP result from downloadedFileKind is what extractJsonFiles is meant to receive.
 * Extraction keeps its entry, song and byte counters local to each call, so no state is shared
 * between calls. Each failure is reported as a SongImportException carrying a SongImportFailure
 * code.
 */
package com.dorrafen.guitar.song.importing

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.util.zip.ZipInputStream

object SongImportRules {
    /**
     * Used by extractJsonFiles whenever the caller passes no limits of its own.
     */
    val defaultLimits = SongImportLimits()

    /**
     * Parse failures, a missing scheme or host, and user info all map to INVALID_URL. A host-less
     * URI such as "mailto:x" fails before the scheme test, so it never reports HTTPS_REQUIRED.
     */
    fun validatedRemoteUri(text: String): URI {
        val uri = runCatching { URI(text.trim()) }.getOrNull()
            ?: throw SongImportException(SongImportFailure.INVALID_URL)
        if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) {
            throw SongImportException(SongImportFailure.INVALID_URL)
        }
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            throw SongImportException(SongImportFailure.HTTPS_REQUIRED)
        }
        if (uri.userInfo != null) {
            throw SongImportException(SongImportFailure.INVALID_URL)
        }
        return uri
    }

    /**
     * Only the given prefix is inspected, and the ZIP test needs at least four bytes. An empty or
     * all-whitespace prefix leaves firstSignificant null and ends in UNSUPPORTED_FILE.
     */
    fun downloadedFileKind(prefix: ByteArray): SongDownloadedFileKind {
        // "PK" followed by one of the ZIP record signatures
        val isZip = prefix.size >= 4 && prefix[0].toInt() == 0x50 && prefix[1].toInt() == 0x4b &&
            (
                prefix[2].toInt() == 0x03 && prefix[3].toInt() == 0x04 ||
                    prefix[2].toInt() == 0x05 && prefix[3].toInt() == 0x06 ||
                    prefix[2].toInt() == 0x07 && prefix[3].toInt() == 0x08
                )
        if (isZip) return SongDownloadedFileKind.ZIP

        // Skip a UTF-8 byte order mark, then look at the first non-whitespace byte
        val bytes = if (prefix.size >= 3 && prefix[0] == 0xef.toByte() && prefix[1] == 0xbb.toByte() && prefix[2] == 0xbf.toByte()) {
            prefix.drop(3)
        } else {
            prefix.asList()
        }
        val firstSignificant = bytes.firstOrNull { byte ->
            byte.toInt() and 0xff !in setOf(0x09, 0x0a, 0x0d, 0x20)
        }
        // These are '{' and '[', so any object or array opening after optional whitespace counts
        // as JSON.
        if (firstSignificant?.toInt() == 0x7b || firstSignificant?.toInt() == 0x5b) {
            return SongDownloadedFileKind.JSON
        }
        throw SongImportException(SongImportFailure.UNSUPPORTED_FILE)
    }

    /**
     * Cancellation works only by checkCancelled throwing. It is called before each entry and
     * before each buffer read. Any exception that is not a SongImportException becomes
     * INVALID_ARCHIVE.
     */
    fun extractJsonFiles(
        input: InputStream,
        archiveName: String,
        destinationRoot: File,
        limits: SongImportLimits = defaultLimits,
        checkCancelled: () -> Unit = {}
    ): List<File> {
        destinationRoot.mkdirs()
        val extracted = mutableListOf<File>()
        var entryCount = 0
        var songCount = 0
        var expandedBytes = 0L
        try {
            ZipInputStream(BufferedInputStream(input)).use { zip ->
                while (true) {
                    checkCancelled()
                    val entry = zip.nextEntry ?: break
                    entryCount += 1
                    // Every entry counts, including skipped directories. With a limit of 2, a
                    // third entry fails even if it is a folder.
                    if (entryCount > limits.maximumArchiveEntries) {
                        throw SongImportException(SongImportFailure.TOO_MANY_ARCHIVE_ENTRIES)
                    }
                    val normalizedPath = entry.name.replace('\\', '/')
                    // An unsafe name aborts the whole import, whereas hidden or non-JSON entries
                    // are only skipped.
                    if (normalizedPath.isUnsafeArchivePath()) {
                        throw SongImportException(SongImportFailure.PATH_TRAVERSAL)
                    }
                    if (entry.isDirectory || normalizedPath.isHiddenArchivePath() || !normalizedPath.endsWith(".json", ignoreCase = true)) {
                        zip.closeEntry()
                        continue
                    }

                    // Only JSON entries that are written count as songs.
                    songCount += 1
                    if (songCount > limits.maximumSongCount) {
                        throw SongImportException(SongImportFailure.TOO_MANY_SONGS)
                    }
                    val sourceName = normalizedPath.substringAfterLast('/').ifBlank { "chart.json" }
                    val target = File(destinationRoot, "".format(songCount, sourceName.safeFileName()))

                    // The per-file count starts again for each entry, while expandedBytes
                    // accumulates across the archive. With maximumSongBytes 1000, a 1500-byte
                    // entry fails after the read that pushes the count past 1000. That chunk is
                    // not written.
                    var currentFileBytes = 0L
                    target.outputStream().buffered().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            checkCancelled()
                            val read = zip.read(buffer)
                            if (read < 0) break
                            currentFileBytes += read
                            expandedBytes += read
                            if (currentFileBytes > limits.maximumSongBytes) {
                                throw SongImportException(SongImportFailure.SONG_FILE_TOO_LARGE, sourceName)
                            }
                            if (expandedBytes > limits.maximumExpandedBytes) {
                                throw SongImportException(SongImportFailure.ARCHIVE_EXPANDED_TOO_LARGE)
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    // A file is recorded only after its entry has been copied in full.
                    extracted += target
                    zip.closeEntry()
                }
            }
            if (extracted.isEmpty()) {
                throw SongImportException(SongImportFailure.NO_JSON_IN_ARCHIVE, archiveName)
            }
            return extracted
        } catch (error: SongImportException) {
            throw error
        } catch (error: Exception) {
            throw SongImportException(SongImportFailure.INVALID_ARCHIVE, archiveName)
        }
    }

    private fun String.isUnsafeArchivePath(): Boolean {
        val parts = split(*charArrayOf()).filter(String::isNotEmpty)
        return startsWith('/') ||
            startsWith('\\') ||
            matches(Regex("")) ||
            parts.any { part -> part == ".." }
    }

    private fun String.isHiddenArchivePath(): Boolean {
        return split(*charArrayOf()).filter(String::isNotEmpty).any { part -> part.startsWith('.') || part == "__MACOSX" }
    }

    /**
     * Maps '/', '\\', ':', NUL and other control characters to '-', so "a:b.json" becomes
     * "a-b.json". A blank result falls back to "chart.json".
     */
    private fun String.safeFileName(): String {
        return map { character ->
            when (character) {
                '/', '\\', ':', '\u0000' -> '-'
                else -> if (character.isISOControl()) '-' else character
            }
        }.joinToString("").ifBlank { "chart.json" }
    }
}
