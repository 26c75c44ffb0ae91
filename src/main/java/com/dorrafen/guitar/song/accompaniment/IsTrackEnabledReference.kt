package com.dorrafen.guitar.song.accompaniment

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to SmartSongAccompanimentEngine.isTrackEnabled. Its signature
 * string must keep matching that method.
 */
internal class IsTrackEnabledReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        SmartSongAccompanimentEngine::class.java,
        "isTrackEnabled",
        "isTrackEnabled(Lcom/dorrafen/guitar/song/accompaniment/SmartSongAudioTrack;)Z",
        0,
    ),
    Function1<SmartSongAudioTrack, Boolean> {
    override fun invoke(p1: SmartSongAudioTrack): Boolean =
        (receiver as SmartSongAccompanimentEngine).isTrackEnabled(p1)
}
