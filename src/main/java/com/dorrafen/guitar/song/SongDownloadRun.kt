/*
 * Downloads an official song archive into a fresh cache work directory, then unpacks it and parses
 * every chart before returning the prepared import. The service drives the transfer through
 * callbacks for connection checks, song proofs, progress and token saving. Progress and state
 * writes run on the main dispatcher, and progress from a run whose generation has moved on is
 * dropped. The work directory is removed in a finally block, while the prepared import is closed
 * only if chart checking fails.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.song.importing.PreparedSongImport
import com.dorrafen.guitar.song.importing.SongImportSourcePreparer
import java.io.File
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSongDownload(
    download: D15OfficialSongDownload,
    service: D15OfficialSongService,
    connection: D15IdentitySession.SongDownloadConnection?,
    credential: String?,
    expected: Long,
    checkCurrent: suspend () -> Unit,
): PreparedSongImport {
    val workDirectory = File(download.context.cacheDir, "D15OfficialSong-" + UUID.randomUUID())
    // The random UUID name keeps the directory new, so a false result from mkdirs stops the run
    // before any download.
    check(workDirectory.mkdirs()) { "无法准备歌曲下载目录" }
    try {
        val archive = File(workDirectory, "s1000.zip")
        // Shared holder passed to saveDownloadToken on every token callback.
        val saved = Ref.ObjectRef<String>()
        service.download(
            connection?.certificate?.wire,
            archive,
            { checkCurrentConnection(expected, download) },
            { payload, expires -> download.requestSongProof(payload, expires, requireNotNull(connection)) },
            { message, percent ->
                withContext(Dispatchers.Main.immediate) {
                    // Progress from an outdated run is ignored, so it cannot overwrite the state
                    // of a newer download.
                    if (expected == download.generation) download.mutable.value = D15OfficialSongDownload.State(true, message, percent)
                }
            },
            credential,
            { token -> withContext(Dispatchers.Main.immediate) { download.saveDownloadToken(token, saved, requireNotNull(connection)) } },
            connection?.firmware?.takeIf { connection.certificate == null },
        )
        checkCurrent()
        withContext(Dispatchers.Main.immediate) {
            download.mutable.value = D15OfficialSongDownload.State(true, "正在解压歌曲包…")
        }
        val prepared = SongImportSourcePreparer(download.context).prepareVerifiedArchive(archive)
        try {
            withContext(Dispatchers.Main.immediate) {
                download.mutable.value = D15OfficialSongDownload.State(true, "正在检查曲谱 0 / ${prepared.files.size}")
            }
            prepared.files.forEachIndexed { index, source ->
                checkCurrent()
                // The parse result is discarded; a malformed chart throws here and aborts the
                // whole import.
                D15SongParser.parse(source.file.readText())
                // With 120 files, updates go out at 50, 100 and 120, showing 41, 83 and 100
                // percent.
                val completed = index + 1
                // Progress is published every 50 charts and once for the last one.
                if (completed == prepared.files.size || completed % 50 == 0) {
                    withContext(Dispatchers.Main.immediate) {
                        download.mutable.value = D15OfficialSongDownload.State(
                            true,
                            "正在检查曲谱 $completed / ${prepared.files.size}",
                            completed * 100 / prepared.files.size,
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            // The caller never receives the prepared import on failure, so it is closed here
            // before rethrowing.
            prepared.close()
            throw exception
        }
        return prepared
    } finally {
        // This also runs after the successful return.
        workDirectory.deleteRecursively()
    }
}
