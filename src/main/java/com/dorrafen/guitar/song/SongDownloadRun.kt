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

private suspend fun runSongDownload(
    download: D15OfficialSongDownload,
    service: D15OfficialSongService,
    connection: D15IdentitySession.SongDownloadConnection?,
    credential: String,
    staged: Ref.ObjectRef<PreparedSongImport?>,
    expected: Long,
): PreparedSongImport {
    // The random suffix keeps concurrent runs out of each other's files.
    val workDirectory = File(download.context.cacheDir, "D15OfficialSong-" + UUID.randomUUID())
    check(workDirectory.mkdirs()) { "无法准备歌曲下载目录" }
    try {
        val archive = File(workDirectory, "s1000.zip")
        service.download(
            connection?.certificate?.wire,
            archive,
            songProgressListener(expected, download),
            downloadFailureHandler(download, connection, expected),
            downloadRetryHandler(download, expected),
            credential,
            { message ->
                withContext(Dispatchers.Main.immediate) {
                    reportDownloadStatus(download, message, expected)
                }
            },
            connection?.firmware?.takeIf { it.legacySupported },
        )
        // Stops a superseded run before unpacking.
        checkCurrent(expected, download)
        withContext(Dispatchers.Main.immediate) {
            download.mutable.value = D15OfficialSongDownload.State(true, "正在解压歌曲包…")
        }
        val prepared = SongImportSourcePreparer(download.context).prepareVerifiedArchive(archive)
        // Published to the caller before the check loop, while the check still runs.
        staged.element = prepared
        try {
            withContext(Dispatchers.Main.immediate) {
                download.mutable.value = D15OfficialSongDownload.State(true, "正在检查曲谱 0 / ${prepared.files.size}")
            }
            // With no charts the loop never runs, and the 0 / 0 status stays.
            prepared.files.forEachIndexed { index, source ->
                checkCurrent(expected, download)
                D15SongParser.parse(source.file.readText())
                val completed = index + 1
                // Progress is published every 50 charts and once for the last one.
                if (completed == prepared.files.size || completed % 50 == 0) {
                    withContext(Dispatchers.Main.immediate) {
                        // The percentage uses integer division, so 100 of 120 charts shows 83.
                        download.mutable.value = D15OfficialSongDownload.State(
                            true,
                            "正在检查曲谱 $completed / ${prepared.files.size}",
                            completed * 100 / prepared.files.size,
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            // Any failed or superseded check closes the prepared import before rethrowing; only a
            // fully checked import is returned.
            prepared.close()
            throw exception
        }
        return prepared
    } finally {
        // Runs on success and failure alike, so the work directory and the downloaded archive
        // never outlive this call.
        workDirectory.deleteRecursively()
    }
}
