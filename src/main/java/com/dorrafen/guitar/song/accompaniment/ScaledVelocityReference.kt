package com.dorrafen.guitar.song.accompaniment

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to scaledVelocity(track, velocity). The arity 2 and the signature string must
 * stay in step with that method.
 */
internal class ScaledVelocityReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        SmartSongAccompanimentEngine::class.java,
        "scaledVelocity",
        "scaledVelocity(Lcom/dorrafen/guitar/song/accompaniment/SmartSongAudioTrack;I)I",
        0,
    ),
    Function2<SmartSongAudioTrack, Int, Int> {
    override fun invoke(p1: SmartSongAudioTrack, p2: Int): Int =
        (receiver as SmartSongAccompanimentEngine).scaledVelocity(p1, p2)
}
