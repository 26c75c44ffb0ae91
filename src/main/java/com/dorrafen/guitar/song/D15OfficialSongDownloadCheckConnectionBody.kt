/*
 * Throws if the coroutine was cancelled, if canUse() is false, or if the snapshot is no longer
 * identity's current connection.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun D15OfficialSongDownload.checkConnectionBody(
    snapshot: D15IdentitySession.SongDownloadConnection
) {
    coroutineContext.ensureActive()
    check(canUse() && identity.isCurrent(snapshot))
}
