/*
 * Holds at most one pending chord node with a held flag. enqueue replaces any pending node with a
 * held one, release unholds it only when the key matches its chordIndex, wrongKey unholds it for
 * any key, and consumeAt hands it out once its beat meets a boundary. shouldWait and
 * fullAutoCompletesSectionOnTap are stateless beat checks.
 */
package com.dorrafen.guitar.song

import kotlin.math.abs

class SmoothFollowQueue {

    data class Pending(val node: ChordEvent, val held: Boolean)

    var pending: Pending? = null
        private set

    fun enqueue(node: ChordEvent) {
        pending = Pending(node, true)
    }

    fun cancel() {
        pending = null
    }

    fun release(key: Int) {
        val p = pending
        pending = if (p == null || p.node.chordIndex != key) p else p.copy(held = false)
    }

    fun wrongKey() {
        val p = pending
        pending = if (p == null) null else p.copy(held = false)
    }

    fun consumeAt(boundary: Double): Pending? {
        val p = pending ?: return null
        // The node's beat must lie within 0.0001 of the boundary, or it stays pending.
        if (abs(p.node.beat - boundary) >= EPSILON) return null
        pending = null
        return p
    }

    companion object {
        private const val EPSILON = 0.0001

        fun shouldWait(
            enabled: Boolean,
            rolling: Boolean,
            currentBeat: Double,
            targetBeat: Double?,
            nodeBeat: Double,
            beatsPerBar: Double,
            beatUnit: Int
        ): Boolean {
            val gap = nodeBeat - currentBeat
            val sixEight = (beatsPerBar == 6.0 && beatUnit == 8)
            // Six-eight looks ahead half a beat, other meters a quarter; in 4/4 at beat 3.8 with
            // the target node at 4.0, the gap is 0.2, so it waits.
            val lookahead = if (sixEight) 0.5 else 0.25
            return enabled &&
                rolling &&
                targetBeat != null &&
                abs(targetBeat - nodeBeat) < EPSILON &&
                gap > EPSILON &&
                gap <= lookahead + EPSILON
        }

    }
}

fun fullAutoCompletesSectionOnTap(
    normalized: Boolean,
    beatsPerBar: Double,
    beatUnit: Int,
    nodeDuration: Double,
    remaining: Double,
    manual: Boolean
): Boolean {
    if (manual) return false
    val fourFour =
        beatsPerBar == 4.0 && beatUnit == 4 && abs(nodeDuration - 4.0) < 0.0001
    // Manual taps never complete; normalized ones always do, otherwise only a four-beat 4/4 node
    // with about four beats left.
    return normalized || (fourFour && remaining >= 3.9999)
}
