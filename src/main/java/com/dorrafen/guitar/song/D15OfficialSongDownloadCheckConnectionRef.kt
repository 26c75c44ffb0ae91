/*
 * Forwards checkConnection calls to checkConnectionBody unchanged, so both run the same
 * cancellation and snapshot checks.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession

internal suspend fun D15OfficialSongDownload.checkConnection(
    snapshot: D15IdentitySession.SongDownloadConnection
) = checkConnectionBody(snapshot)
