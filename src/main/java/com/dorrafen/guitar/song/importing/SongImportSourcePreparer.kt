/*
 * Stages song imports in a new directory under the app cache and returns the prepared JSON files
 * together with that directory. Each public entry point first copies its input into the directory
 * under a byte cap: picked content URIs, a downloaded URL, or an archive file. prepareCopiedSource
 * then treats each copy as JSON or ZIP, moving a JSON file to a numbered name or extracting the
 * JSON entries of a ZIP. If any exception occurs, the entry point deletes the directory and
 * rethrows. Cancellation is checked between URIs, between copy buffers, on each request and during
 * extraction.
 */
package com.dorrafen.guitar.song.importing

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

/**
 * All file and network work runs on Dispatchers.IO. open builds the connection for every request,
 * including each redirect hop.
 */
class SongImportSourcePreparer(
    private val context: Context,
    private val limits: SongImportLimits = SongImportRules.defaultLimits,
    private val open: (java.net.URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {

    suspend fun prepareLocalSources(uris: List<Uri>): PreparedSongImport = withContext(Dispatchers.IO) {
        // The limit is checked against the raw list before duplicates are removed. With a limit of
        // 2, three URIs fail even if two of them are the same.
        if (uris.size > limits.maximumSongCount) throw SongImportException(SongImportFailure.TOO_MANY_SONGS)
        val workingRoot = makeTemporaryRoot()
        try {
            val prepared = mutableListOf<PreparedSongImportFile>()
            // index counts positions in the de-duplicated list, so the first copy is
            // source-00001.bin.
            uris.distinct().forEachIndexed { index, uri ->
                currentCoroutineContext().ensureActive()
                val source = File(workingRoot, "source-%05d.bin".format(index + 1))
                val name = displayName(uri)
                // If no stream can be opened, the IllegalArgumentException reaches the catch
                // below, which also removes the directory.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    copyBounded(input, source, limits.maximumDownloadBytes)
                } ?: throw IllegalArgumentException("无法读取文件：$name")
                // Passing prepared.size keeps output names unique across inputs. If an earlier ZIP
                // produced three files, the next JSON becomes prepared-00004.json.
                prepared += prepareCopiedSource(
                    source = source,
                    displayName = name,
                    root = workingRoot,
                    outputOffset = prepared.size,
                    usesFileExtension = true,
                )
                // This check runs after each input because one ZIP can expand into several files,
                // so the limit also applies to prepared files.
                if (prepared.size > limits.maximumSongCount) {
                    throw SongImportException(SongImportFailure.TOO_MANY_SONGS)
                }
            }
            // This also covers an empty URI list and a ZIP that contains no JSON entries.
            if (prepared.isEmpty()) throw SongImportException(SongImportFailure.NO_JSON_FILES)
            PreparedSongImport(prepared, workingRoot)
        } catch (error: Exception) {
            // Exception also catches coroutine cancellation, so a cancelled import removes its
            // files and the cancellation still propagates.
            workingRoot.deleteRecursively()
            throw error
        }
    }

    suspend fun prepareRemoteSource(urlText: String): PreparedSongImport = withContext(Dispatchers.IO) {
        // The URL is validated before the directory is created, so a rejected URL leaves nothing
        // on disk.
        val source = SongImportRules.validatedRemoteUri(urlText)
        val workingRoot = makeTemporaryRoot()
        try {
            val downloaded = File(workingRoot, "download.bin")
            val remoteName = download(source, downloaded)
            // The extension is ignored here, so the file kind comes only from the downloaded
            // bytes.
            val files = prepareCopiedSource(downloaded, remoteName, workingRoot, 0, false)
            if (files.isEmpty()) throw SongImportException(SongImportFailure.NO_JSON_FILES)
            PreparedSongImport(files, workingRoot)
        } catch (error: Exception) {
            workingRoot.deleteRecursively()
            throw error
        }
    }

    internal suspend fun prepareVerifiedArchive(archive: File): PreparedSongImport = withContext(Dispatchers.IO) {
        val workingRoot = makeTemporaryRoot()
        try {
            // The fixed .zip name always selects ZIP without reading the file.
            val files = prepareCopiedSource(archive, "s1000.zip", workingRoot, 0, true)
            if (files.isEmpty()) throw SongImportException(SongImportFailure.NO_JSON_FILES)
            PreparedSongImport(files, workingRoot)
        } catch (error: Exception) {
            workingRoot.deleteRecursively()
            throw error
        }
    }

    private suspend fun prepareCopiedSource(
        source: File,
        displayName: String,
        root: File,
        outputOffset: Int,
        usesFileExtension: Boolean,
    ): List<PreparedSongImportFile> {
        // "Song.JSON" gives "json". A name without a dot gives "", which falls through to sniffing
        // the content.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        val kind = if (usesFileExtension) {
            when (extension) {
                "json" -> SongDownloadedFileKind.JSON
                "zip" -> SongDownloadedFileKind.ZIP
                else -> SongImportRules.downloadedFileKind(source.readPrefix())
            }
        } else {
            SongImportRules.downloadedFileKind(source.readPrefix())
        }

        return when (kind) {
            SongDownloadedFileKind.JSON -> {
                // The per-song cap applies here on top of whatever cap limited the earlier copy.
                if (source.length() > limits.maximumSongBytes) {
                    throw SongImportException(SongImportFailure.SONG_FILE_TOO_LARGE, displayName)
                }
                val destination = File(root, "prepared-%05d.json".format(outputOffset + 1))
                // The rename is tried first as a move within the working directory. If it fails,
                // the file is copied under the song cap and the source is deleted.
                if (!source.renameTo(destination)) {
                    source.inputStream().use { input ->
                        copyBounded(input, destination, limits.maximumSongBytes)
                    }
                    source.delete()
                }
                listOf(PreparedSongImportFile(destination, displayName))
            }

            SongDownloadedFileKind.ZIP -> {
                // Each ZIP extracts into its own directory, numbered like the output names, so
                // entries from different archives cannot collide.
                val archiveRoot = File(root, "archive-%05d".format(outputOffset + 1))
                // The job context is captured once so the extraction callback can call
                // ensureActive on it.
                val jobContext = currentCoroutineContext()
                // Each extracted file is labelled with its name after the first '-'. For example,
                // "00002-ballad.json" becomes "ballad.json".
                source.inputStream().use { archiveInput ->
                    SongImportRules.extractJsonFiles(archiveInput, displayName, archiveRoot, limits) {
                        jobContext.ensureActive()
                    }
                }.map { extracted ->
                    PreparedSongImportFile(
                        extracted,
                        extracted.name.substringAfter('-'),
                    )
                }
            }
        }
    }

    private suspend fun download(initialUri: URI, destination: File): String {
        var current = initialUri
        // The first request plus up to MAXIMUM_REDIRECTS followed redirects.
        repeat(MAXIMUM_REDIRECTS + 1) { attempt ->
            currentCoroutineContext().ensureActive()
            val connection = open(current.toURL())
            try {
                connection.apply {
                    // Redirects are followed by hand so that every Location passes
                    // validatedRemoteUri again.
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    setRequestProperty("Accept", "application/json, application/zip, application/octet-stream")
                }
                val code = connection.responseCode
                if (code in REDIRECT_STATUS_CODES) {
                    // Attempts run from 0 to 5, so five redirects are followed. A redirect on the
                    // sixth response fails.
                    if (attempt >= MAXIMUM_REDIRECTS) {
                        throw SongImportException(SongImportFailure.DOWNLOAD_FAILED, "重定向次数过多")
                    }
                    val location = connection.getHeaderField("Location")
                        ?: throw SongImportException(SongImportFailure.DOWNLOAD_FAILED, "重定向地址无效")
                    current = SongImportRules.validatedRemoteUri(current.resolve(location).toString())
                    // This moves on to the next attempt. The finally block still disconnects the
                    // current connection.
                    return@repeat
                }
                if (code !in 200..299) {
                    throw SongImportException(SongImportFailure.DOWNLOAD_FAILED, "服务器返回 $code")
                }
                // contentLengthLong is -1 when the length is unknown, so only a declared oversize
                // is rejected here. copyBounded enforces the actual size.
                if (connection.contentLengthLong > limits.maximumDownloadBytes) {
                    throw SongImportException(SongImportFailure.DOWNLOAD_TOO_LARGE)
                }
                connection.inputStream.use { input ->
                    copyBounded(input, destination, limits.maximumDownloadBytes)
                }
                // The name comes from the final URL after redirects: "/files/songs.zip" gives
                // "songs.zip", and an empty path gives "download".
                return current.path.substringAfterLast('/').ifBlank { "download" }
            } finally {
                connection.disconnect()
            }
        }
        throw SongImportException(SongImportFailure.DOWNLOAD_FAILED, "重定向次数过多")
    }

    // The running total is checked before each write, so nothing beyond the cap is written. With a
    // cap of 10, reads of 8 and then 4 bytes fail before the second write. A partial file stays
    // behind until the caller deletes the directory.
    private suspend fun copyBounded(input: InputStream, destination: File, maximumBytes: Long) {
        var copied = 0L
        BufferedOutputStream(destination.outputStream()).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                copied += count
                if (copied > maximumBytes) throw SongImportException(SongImportFailure.DOWNLOAD_TOO_LARGE)
                output.write(buffer, 0, count)
            }
        }
    }

    // If the provider gives no usable name, this uses the last path segment, and "song" if that is
    // blank.
    private fun displayName(uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) return cursor.getString(index).orEmpty().ifBlank { "song" }
                }
            }
        return uri.lastPathSegment.orEmpty().substringAfterLast('/').ifBlank { "song" }
    }

    // A single read returns up to 4096 bytes and may return fewer. An empty file yields an empty
    // array.
    private fun File.readPrefix(): ByteArray = inputStream().use { input ->
        val buffer = ByteArray(4096)
        val count = input.read(buffer)
        if (count <= 0) ByteArray(0) else buffer.copyOf(count)
    }

    private fun makeTemporaryRoot(): File {
        // A random UUID gives each call its own directory. If mkdirs fails, error throws
        // IllegalStateException.
        return File(context.cacheDir, "D15SongImport-${UUID.randomUUID()}").also { root ->
            if (!root.mkdirs()) error("无法创建导入临时目录")
        }
    }

    companion object {
        /**
         * These are 301, 302, 303, 307 and 308.
         */
        private val REDIRECT_STATUS_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
        private const val MAXIMUM_REDIRECTS = 5
    }
}
