/*
 * Splits a song's bars into pages that fit a given width and decides the beats at which the view
 * moves on. pages packs consecutive bars greedily, then stretches each page's beat width to fill
 * the width exactly. windows advances a fixed-capacity window through the song, preferring to
 * switch just before a section ends. previewActivations derives one switch beat per page, and
 * activeIndex binary-searches such a list for the current entry.
 */
package com.dorrafen.guitar.song

internal object SmartSongPageLayout {
    data class Span(
        val start: Double,
        val end: Double,
        val minimumBeatWidth: Double,
    )

    data class Page(
        val id: Int,
        val firstBar: Int,
        val barCount: Int,
        val start: Double,
        val end: Double,
        val beatWidth: Double,
    )

    data class Window(val activation: Double, val origin: Double)

    fun windows(
        sections: List<Span>,
        capacity: Double,
        beatLength: Double,
        end: Double,
    ): List<Window> {
        if (
            !capacity.isFinite() ||
            capacity <= 0.0 ||
            !end.isFinite() ||
            end <= 0.0 ||
            !beatLength.isFinite() ||
            beatLength <= 0.0
        ) {
            return emptyList()
        }
        /**
         * Starts with a window at beat 0 and keeps adding windows until one reaches the end.
         */
        val result = mutableListOf(Window(0.0, 0.0))

        // Each window activates shortly before the last section boundary that still fits on the
        // current page; its origin sits a little further left than the activation.
        while (result.last().origin + capacity < end - 1e-6) {
            val previous = result.last()
            val dropDeadline = previous.origin + capacity
            val boundary = sections
                .lastOrNull { it.end <= dropDeadline + 1e-6 && it.end > previous.activation }
                ?.let { it.end - beatLength.coerceAtMost((it.end - it.start).coerceAtLeast(0.0) / 2) }
            val transitionMargin = beatLength.coerceAtMost(capacity / 4)
            // A boundary candidate must move past the previous activation and lie at least halfway
            // into the current window; otherwise the deadline minus the margin is used.
            val activation = (boundary ?: (dropDeadline - transitionMargin))
                .takeIf { it > previous.activation + 1e-6 && it >= previous.origin + capacity / 2 }
                ?: (dropDeadline - transitionMargin)
            val origin = activation - (capacity / 8).coerceAtMost(beatLength / 2)
            // Stops when a window would not move forward, so the loop cannot run forever on tiny
            // capacities.
            if (origin <= previous.origin || activation <= previous.activation) break
            result += Window(activation, origin)
        }
        return result
    }

    fun pages(bars: List<Span>, width: Double): List<Page> {
        if (
            !width.isFinite() ||
            width <= 0.0 ||
            bars.any {
                !it.start.isFinite() ||
                    !it.end.isFinite() ||
                    it.end <= it.start ||
                    !it.minimumBeatWidth.isFinite() ||
                    it.minimumBeatWidth < 0.0
            }
        ) {
            return emptyList()
        }
        val pages = mutableListOf<Page>()
        var firstBar = 0
        while (firstBar < bars.size) {
            var nextBar = firstBar + 1
            var requiredBeatWidth = bars[firstBar].minimumBeatWidth
            // Keeps adding bars while the total span times the largest minimum beat width fits.
            // The first bar is always taken, even alone. With width 100, bar 0..4 at 10 and bar
            // 4..8 at 15, the check 8 × 15 = 120 > 100 leaves one bar with beatWidth 25.
            while (nextBar < bars.size) {
                val candidateWidth = maxOf(requiredBeatWidth, bars[nextBar].minimumBeatWidth)
                val candidateSpan = bars[nextBar].end - bars[firstBar].start
                if (candidateSpan * candidateWidth > width) break
                requiredBeatWidth = candidateWidth
                nextBar += 1
            }
            val lastBar = nextBar - 1
            val span = bars[lastBar].end - bars[firstBar].start
            // Returns no pages if the bars run backwards so that the span is not positive.
            if (span <= 0.0) return emptyList()
            pages += Page(
                id = pages.size,
                firstBar = firstBar,
                barCount = nextBar - firstBar,
                start = bars[firstBar].start,
                end = bars[lastBar].end,
                beatWidth = width / span,
            )
            firstBar = nextBar
        }
        return pages
    }

    // The first page activates at its start; each following page activates shortly before the
    // previous page ends, by at most half of that page's last visible section.
    fun previewActivations(
        pages: List<Page>,
        sections: List<Span>,
        beatLength: Double,
    ): List<Double> {
        if (pages.isEmpty()) return emptyList()
        return listOf(pages.first().start) + pages.dropLast(1).map { page ->
            val boundary = sections.lastOrNull { it.start < page.end && it.end > page.start }?.start
                ?: page.start
            val remainingVisibleBeats = page.end - maxOf(boundary, page.start)
            page.end - minOf(beatLength.coerceAtLeast(0.0), remainingVisibleBeats.coerceAtLeast(0.0) / 2)
        }
    }

    // Index of the last activation at or before the beat, or 0 if there is none.
    fun activeIndex(beat: Double, activations: List<Double>): Int {
        var low = 0
        var high = activations.size
        while (low < high) {
            val middle = (low + high) / 2
            // Upper-bound search: low ends as the count of activations at or below the beat. For
            // [0, 15, 31] and beat 15, low is 2 and the index is 1.
            if (activations[middle] <= beat) low = middle + 1 else high = middle
        }
        return (low - 1).coerceAtLeast(0)
    }
}
