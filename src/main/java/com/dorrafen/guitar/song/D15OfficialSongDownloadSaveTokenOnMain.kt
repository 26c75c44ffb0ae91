package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentitySession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun D15OfficialSongDownload.persistTokenOnMain(
    token: String,
    result: Ref.ObjectRef<String>,
    snapshot: D15IdentitySession.SongDownloadConnection
) {
    // Token state is written only on main; immediate avoids redispatch when already there.
    withContext(Dispatchers.Main.immediate) {
        saveDownloadToken(token, result, snapshot)
    }
}
