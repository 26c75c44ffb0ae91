/*
 * Saves a download token only while the snapshot is still current, then caches it, marks the
 * download eligible and returns it through result.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import kotlin.jvm.internal.Ref

internal suspend fun D15OfficialSongDownload.saveDownloadToken(
    token: String,
    result: Ref.ObjectRef<String>,
    snapshot: D15IdentitySession.SongDownloadConnection
) {
    checkConnection(snapshot)
    eligibilityStore.save(token)
    downloadToken = token
    mutableEligible.value = true
    result.element = token
}
