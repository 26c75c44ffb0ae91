package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun D15OfficialSongDownload.requestSongProofOnMain(
    payload: ByteArray,
    expires: Long,
    snapshot: D15IdentitySession.SongDownloadConnection
): ByteArray = withContext(Dispatchers.Main.immediate) {
    requestSongProof(payload, expires, snapshot)
}
