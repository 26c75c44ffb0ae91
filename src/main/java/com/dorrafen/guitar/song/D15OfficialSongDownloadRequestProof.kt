/*
 * Turns identity's callback-style proof request into a suspending call that returns the proof
 * bytes or rethrows the callback's failure.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import kotlinx.coroutines.CompletableDeferred

internal suspend fun D15OfficialSongDownload.requestSongProof(
    payload: ByteArray,
    expires: Long,
    snapshot: D15IdentitySession.SongDownloadConnection
): ByteArray {
    checkConnection(snapshot)
    val result = CompletableDeferred<ByteArray>()
    val request = identity.requestSongProof(payload, expires, snapshot) { response ->
        response.fold(
            onSuccess = result::complete,
            onFailure = result::completeExceptionally
        )
    }
    return try {
        result.await()
    } finally {
        // Runs on success, failure and coroutine cancellation, so the pending identity request is
        // released in every case.
        identity.cancelSongProof(request)
    }
}
