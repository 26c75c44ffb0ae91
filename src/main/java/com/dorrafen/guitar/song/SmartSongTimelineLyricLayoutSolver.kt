/*
 * Fits a left-to-right run of anchored lyric candidates into the span from contentStartX to
 * contentEndX. solve checks its inputs, then picks a gap and a width scale. It tries the preferred
 * gap, then the compact gap, then one common shrink factor for every width, and an optional
 * measureWidths callback can refine that factor against real rendered widths. A forward pass
 * places each lyric at its anchor or after its predecessor, and a backward pass pulls lyrics left
 * from the right edge. The result holds the placements, gap, scale and stage.
 */
package com.dorrafen.guitar.song

internal object SmartSongTimelineLyricLayoutSolver {
    fun solve(
        candidates: List<SmartSongTimelineLyricCandidate>,
        contentStartX: Double,
        contentEndX: Double,
        preferredGap: Double,
        compactGap: Double,
        readableScale: Double = 0.75,
        measureWidths: ((Double) -> List<Double>)? = null
    ): SmartSongTimelineLyricLayoutResult {
        if (!contentStartX.isFinite() || !contentEndX.isFinite() || contentEndX <= contentStartX) {
            throw SmartSongTimelineLyricLayoutException("invalid bounds")
        }
        if (
            !preferredGap.isFinite() ||
            !compactGap.isFinite() ||
            preferredGap < 0.0 ||
            compactGap < 0.0
        ) {
            throw SmartSongTimelineLyricLayoutException("invalid gap")
        }
        // Bounds and gaps are checked before this, so an empty list still throws on bad bounds;
        // otherwise it yields no placements at scale 1.
        if (candidates.isEmpty()) {
            return SmartSongTimelineLyricLayoutResult(
                emptyList(),
                preferredGap,
                1.0,
                SmartSongTimelineLyricLayoutStage.NORMAL
            )
        }

        val ids = linkedSetOf<String>()
        for (candidate in candidates) {
            if (
                !candidate.anchorX.isFinite() ||
                !candidate.desiredWidth.isFinite() ||
                candidate.desiredWidth <= 0.0
            ) {
                throw SmartSongTimelineLyricLayoutException("invalid candidate: ${candidate.id}")
            }
            if (!ids.add(candidate.id)) {
                throw SmartSongTimelineLyricLayoutException("duplicate id: ${candidate.id}")
            }
        }
        // Anchors must be non-decreasing; equal anchors are allowed and get separated by the
        // forward placement pass.
        candidates.zipWithNext().forEach { (left, right) ->
            if (left.anchorX > right.anchorX) {
                throw SmartSongTimelineLyricLayoutException("unordered anchors")
            }
        }

        val usableWidth = contentEndX - contentStartX
        val gapCount = (candidates.size - 1).coerceAtLeast(0)
        val desiredWidths = candidates.map(SmartSongTimelineLyricCandidate::desiredWidth)
        val desiredTotal = desiredWidths.sum()
        val normalTotal = desiredTotal + preferredGap * gapCount

        val selectedGap: Double
        var selectedScale: Double
        val plannedStage: SmartSongTimelineLyricLayoutStage
        // Example: usable width 100, three widths of 30, preferred gap 8, compact gap 4: the
        // normal total of 106 overflows and the compact total of 98 fits, so the stage is
        // COMPACT_GAP at scale 1.
        when {
            normalTotal <= usableWidth -> {
                selectedGap = preferredGap
                selectedScale = 1.0
                plannedStage = SmartSongTimelineLyricLayoutStage.NORMAL
            }
            desiredTotal + compactGap * gapCount <= usableWidth -> {
                selectedGap = compactGap
                selectedScale = 1.0
                plannedStage = SmartSongTimelineLyricLayoutStage.COMPACT_GAP
            }
            else -> {
                // The gap is capped so that all gaps together use at most half the usable width.
                // Example: three widths of 40, usable 100, compact gap 4: the gap stays 4, the
                // line width is 92 and the scale is 92/120 ≈ 0.767, which is SCALED against the
                // default readableScale of 0.75.
                selectedGap = if (gapCount > 0) {
                    minOf(compactGap, usableWidth / (gapCount * 2.0))
                } else {
                    0.0
                }
                val availableLineWidth = maxOf(usableWidth - selectedGap * gapCount, 0.0)
                selectedScale = availableLineWidth / desiredTotal
                plannedStage = if (selectedScale >= readableScale) {
                    SmartSongTimelineLyricLayoutStage.SCALED
                } else {
                    SmartSongTimelineLyricLayoutStage.EMERGENCY_SCALED
                }
            }
        }

        var widths = desiredWidths.map { it * selectedScale }
        if (selectedScale < 1.0) {
            val availableLineWidth = maxOf(usableWidth - selectedGap * gapCount, 0.0)
            if (measureWidths != null) {
                // Shrink the scale until the measured widths fit the available line width.
                for (attempt in 0 until 8) {
                    val measuredTotal = validatedWidths(
                        measuredWidths = measureWidths(selectedScale),
                        expectedCount = candidates.size
                    ).sum()
                    // The 0.001 tolerance absorbs rounding; otherwise the scale shrinks by the
                    // overshoot ratio, e.g. measured 100 against 92 multiplies it by 0.92, for up
                    // to eight tries.
                    if (measuredTotal <= availableLineWidth + 0.001) {
                        break
                    }
                    selectedScale *= availableLineWidth / measuredTotal
                }
                // A final measurement at the settled scale supplies the returned widths, and the
                // solve fails if they still overflow.
                widths = validatedWidths(
                    measuredWidths = measureWidths(selectedScale),
                    expectedCount = candidates.size
                )
                if (widths.sum() > availableLineWidth + 0.001) {
                    throw SmartSongTimelineLyricLayoutException("measured widths exceed section")
                }
            } else {
                widths = desiredWidths.map { it * selectedScale }
            }
        }

        // The stage comes from the final scale because measuring may push it below readableScale;
        // at a scale of 1 or more the planned stage stands.
        val stage = if (selectedScale < 1.0) {
            if (selectedScale >= readableScale) {
                SmartSongTimelineLyricLayoutStage.SCALED
            } else {
                SmartSongTimelineLyricLayoutStage.EMERGENCY_SCALED
            }
        } else {
            plannedStage
        }

        val placements = MutableList(candidates.size) { 0.0 }
        var cursor = contentStartX
        candidates.indices.forEach { index ->
            placements[index] = maxOf(candidates[index].anchorX, contentStartX, cursor)
            cursor = placements[index] + widths[index] + selectedGap
        }
        // Pull placements back from the right edge so every lyric ends inside the content.
        val finalIndex = candidates.lastIndex
        placements[finalIndex] = minOf(placements[finalIndex], contentEndX - widths[finalIndex])
        // An earlier lyric moves left only as far as needed to keep the gap before its successor;
        // lyrics already far enough left keep their x.
        for (index in finalIndex - 1 downTo 0) {
            placements[index] = minOf(
                placements[index],
                placements[index + 1] - selectedGap - widths[index]
            )
        }

        return SmartSongTimelineLyricLayoutResult(
            candidates.indices.map { index ->
                SmartSongTimelineLyricPlacement(
                    id = candidates[index].id,
                    x = placements[index],
                    width = widths[index]
                )
            },
            selectedGap,
            selectedScale,
            stage
        )
    }

    /**
     * Rejects a list with the wrong count or with any non-finite or non-positive width, so a bad
     * callback result aborts the whole solve.
     */
    private fun validatedWidths(
        measuredWidths: List<Double>,
        expectedCount: Int
    ): List<Double> {
        if (
            measuredWidths.size != expectedCount ||
            measuredWidths.any { !it.isFinite() || it <= 0.0 }
        ) {
            throw SmartSongTimelineLyricLayoutException("invalid measured widths")
        }
        return measuredWidths
    }
}
