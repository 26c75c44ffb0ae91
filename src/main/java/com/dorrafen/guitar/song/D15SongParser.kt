/*
 * Turns song chart JSON into a Song, choosing one of two parsers from the exact "format" string;
 * any failed check throws IllegalArgumentException, so a Song comes back only when every check
 * passes. Both parsers flatten the bars and check every chord name with D15ChordResolver for
 * string notes and with smartSongMatchKeyIndex for a C or G bank index. Both group bars into
 * display lines with displayLineRanges and return chord and lyric events in beat order. The v1
 * path puts each bar at its index times beatsPerBar, while the v2 path divides absolute ticks by
 * ticksPerQuarter and checks integers strictly through strictInt.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.D15ChordResolver
import com.dorrafen.guitar.midi.D15ResolvedChord
import com.dorrafen.guitar.song.accompaniment.SmartSongAccompanimentJson
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 解析 d15.timeline.v1（tick 小节）与 d15.timeline.v2（规范化时间轴）格式的歌曲 JSON。
 */
internal object D15SongParser {
    /**
     * optString gives "" for a missing "format", so a file without it falls to the else branch;
     * malformed text already fails in the JSONObject constructor.
     */
    fun parse(jsonStr: String): Song {
        val root = JSONObject(jsonStr)
        return when (root.optString("format")) {
            FORMAT -> parseNormalizedSong(root)
            LEGACY_FORMAT -> {
                // A v1 file without ticksPerBeat is refused here rather than parsed with a guessed
                // tick scale.
                require(root.has("ticksPerBeat")) {
                    "这是旧版 beat/duration JSON，当前版本只支持 tick/durationTicks 和 ticksPerBeat"
                }
                parseTickSong(root)
            }
            else -> throw IllegalArgumentException("不支持的格式: ${root.optString("format")}")
        }
    }

    /**
     * Every bar is taken to span exactly beatsPerBar beats, so bar n starts at n * beatsPerBar;
     * for example, with beatsPerBar 4 and ticksPerBeat 480, a chord at tick 960 in bar 2 lands on
     * beat 8 + 2 = 10.
     */
    private fun parseTickSong(root: JSONObject): Song {
        // A blank or whitespace-only chartId becomes null.
        val chartId = root.optString("chartId").ifBlank { null }
        val title = root.getString("title")
        val artist = root.optString("artist").ifBlank { null }
        val sourceBpm = root.getInt("bpm")
        val key = root.optString("key", "C")
        val originalKey = root.optString("originalKey").ifBlank { null }
        val originalCapo = root.optInt("capo", 0)
        val originalCapoSource = root.optString("capoSource", "default")
        val beatsPerBar = root.optDouble("beatsPerBar", 4.0)
        val beatUnit = root.optInt("beatUnit", 4)
        val ticksPerBeat = root.getInt("ticksPerBeat")
        require(ticksPerBeat > 0) { "ticksPerBeat 必须大于 0" }

        val bankName = root.optString("chordBank", "C")
        // Any bank name other than "G" (any case) falls back to C major, but the raw bankName
        // string is still stored in the Song.
        val bank = if (bankName.equals("G", ignoreCase = true)) ChordBank.G_MAJOR else ChordBank.C_MAJOR

        val bankChordNames = bank.chordNames
        val legacyPerformance = root.optJSONObject("performance")
            ?.let(SmartSongAccompanimentJson::decodeEmbeddedPerformance)
        val sectionsArr = root.getJSONArray("sections")
        // Sections are flattened in order, so bar indices run across the whole song and section
        // boundaries are dropped.
        val bars = mutableListOf<JSONObject>()
        for (si in 0 until sectionsArr.length()) {
            val sec = sectionsArr.getJSONObject(si)
            val barsArr = sec.getJSONArray("bars")
            for (bi in 0 until barsArr.length()) bars.add(barsArr.getJSONObject(bi))
        }
        val displayLineRanges = displayLineRanges(root, bars.size)
        // displayLineRanges covers every bar from 0 to bars.size - 1 exactly once, so this map has
        // an entry for each bar.
        val barToLine = mutableMapOf<Int, Int>()
        displayLineRanges.forEachIndexed { lineIndex, range ->
            range.forEach { barToLine[it] = lineIndex }
        }

        // Lyric text for a line joins its bars' lyrics with no separator, ordered by tick and then
        // by "order" inside each bar.
        val displayLines = displayLineRanges.mapIndexed { lineIndex, range ->
            val lineLyricText = mutableListOf<String>()
            range.forEach { barIndex ->
                val lyricsArr = bars[barIndex].optJSONArray("lyrics")
                lyricsArr?.let { arr ->
                    (0 until arr.length())
                        .map(arr::getJSONObject)
                        .sortedWith(compareBy<JSONObject> { it.getInt("tick") }
                            .thenBy { it.optInt("order", 0) })
                        .forEach { lineLyricText.add(it.getString("text")) }
                }
            }
            // Line beats come from the uniform bar length; bars 4..7 with beatsPerBar 4 give 16.0
            // to 32.0.
            SongDisplayLine(
                id = lineIndex,
                startBar = range.first,
                barCount = range.count(),
                startBeat = range.first * beatsPerBar,
                endBeat = (range.last + 1) * beatsPerBar,
                text = lineLyricText.joinToString("")
            )
        }

        // Distinct names are gathered first, so each name is resolved once and every failure can
        // be reported together.
        val chordNames = mutableSetOf<String>()
        for (bar in bars) {
            val chordsArr = bar.optJSONArray("chords")
            chordsArr?.let { arr ->
                for (ci in 0 until arr.length()) {
                    chordNames.add(arr.getJSONObject(ci).getString("name"))
                }
            }
        }

        val resolved = mutableMapOf<String, D15ResolvedChord>()
        val bankIdMap = mutableMapOf<String, Int>()
        val missing = mutableListOf<String>()
        for (name in chordNames) {
            val resolvedChord = D15ChordResolver.resolve(name)
            val keyIdx = smartSongMatchKeyIndex(name, bank)
            // A name counts as resolved only when both the resolver and the bank match succeed.
            if (resolvedChord != null && keyIdx != null) {
                resolved[name] = resolvedChord
                bankIdMap[name] = keyIdx
            } else {
                missing.add(name)
            }
        }
        // One exception lists all unresolved names, joined with "、".
        if (missing.isNotEmpty()) {
            throw IllegalArgumentException("无法解析和弦: ${missing.joinToString("、")}")
        }

        val chords = mutableListOf<ChordEvent>()
        val lyrics = mutableListOf<LyricEvent>()

        // Second pass: every chord name already passed the loop above, so getValue finds each one.
        for ((barIdx, bar) in bars.withIndex()) {
            val beatOffset = barIdx * beatsPerBar

            val chordsArr = bar.optJSONArray("chords")
            chordsArr?.let { arr ->
                for (ci in 0 until arr.length()) {
                    val c = arr.getJSONObject(ci)
                    val name = c.getString("name")
                    val resolvedChord = resolved.getValue(name)
                    val keyIdx = bankIdMap.getValue(name)
                    // The id uses the list size before the add, numbering chords in input order; a
                    // negative tick adds no offset, and duration is raised to at least 0.25 beat
                    // (60 ticks at 480 per beat gives 0.125, which becomes 0.25).
                    chords.add(
                        ChordEvent(
                            id = "chord-${chords.size}",
                            barIndex = barIdx,
                            beat = beatOffset + maxOf(c.getInt("tick") / ticksPerBeat.toDouble(), 0.0),
                            chordIndex = keyIdx,
                            chordName = name,
                            stringNotes = resolvedChord.stringNotes,
                            duration = maxOf(
                                c.getInt("durationTicks") / ticksPerBeat.toDouble(),
                                0.25
                            )
                        )
                    )
                }
            }

            val lyricsArr = bar.optJSONArray("lyrics")
            val lineIndex = barToLine[barIdx]
            lyricsArr?.let { arr ->
                if (lineIndex == null) return@let
                for (li in 0 until arr.length()) {
                    val l = arr.getJSONObject(li)
                    // Lyric beats use the same bar-offset-plus-tick formula as chords.
                    lyrics.add(
                        LyricEvent(
                            id = "lyric-${lyrics.size}",
                            lineIndex = lineIndex,
                            beat = beatOffset + maxOf(l.getInt("tick") / ticksPerBeat.toDouble(), 0.0),
                            text = l.getString("text")
                        )
                    )
                }
            }
        }

        require(chords.isNotEmpty()) { "歌曲没有和弦数据" }

        // sortBy is stable, so events on the same beat keep input order; ids still reflect input
        // order, not sorted position.
        chords.sortBy { it.beat }
        lyrics.sortBy { it.beat }

        // Total length assumes every bar is beatsPerBar long.
        val totalBeats = bars.size.toDouble() * beatsPerBar

        return Song(
            chartId = chartId,
            title = title,
            artist = artist,
            bpm = sourceBpm,
            key = key,
            originalKey = originalKey,
            capo = originalCapo,
            capoSource = originalCapoSource,
            beatsPerBar = beatsPerBar,
            beatUnit = beatUnit,
            chordBank = bankName,
            chordNames = bankChordNames,
            chords = chords,
            lyrics = lyrics,
            displayLines = displayLines,
            totalBeats = totalBeats,
            performance = legacyPerformance
        )
    }

    /**
     * Builds contiguous, non-overlapping ranges that cover all bars, taking explicit lines by
     * startBar and filling gaps with fixed-size chunks; with 10 bars and one line {startBar 2,
     * barCount 3} the result is 0..1, 2..4, 5..8, 9..9.
     */
    private fun displayLineRanges(root: JSONObject, totalBars: Int): List<IntRange> {
        if (totalBars <= 0) return emptyList()
        val rawLines = root.optJSONArray("displayLines")
        val lines = rawLines
            ?.let { arr -> (0 until arr.length()).map(arr::getJSONObject).sortedBy { it.getInt("startBar") } }
            .orEmpty()
        val ranges = mutableListOf<IntRange>()
        var cursor = 0
        for (line in lines) {
            // startBar is clamped into the bar range, so the skip below is reached only once the
            // cursor has already reached the end.
            val start = line.getInt("startBar").coerceIn(0, totalBars - 1)
            if (start > cursor) appendFixedDisplayLines(ranges, cursor, start)
            // A line that overlaps the previous range is moved to start at the cursor; start 3
            // with cursor 5 begins at 5.
            val safeStart = maxOf(start, cursor)
            if (safeStart >= totalBars) continue
            // A barCount below 1 is treated as 1.
            val count = line.getInt("barCount").coerceAtLeast(1)
            val end = minOf(totalBars, safeStart + count)
            ranges.add(safeStart until end)
            cursor = end
        }
        if (cursor < totalBars) appendFixedDisplayLines(ranges, cursor, totalBars)
        return ranges
    }

    /**
     * Splits the span into chunks of DEFAULT_BARS_PER_LINE with a shorter last chunk; 5 until 10
     * gives 5..8 and 9..9.
     */
    private fun appendFixedDisplayLines(ranges: MutableList<IntRange>, start: Int, endExclusive: Int) {
        var cursor = start
        while (cursor < endExclusive) {
            val end = minOf(cursor + DEFAULT_BARS_PER_LINE, endExclusive)
            ranges.add(cursor until end)
            cursor = end
        }
    }

    /**
     * Ticks are absolute from song start and beats are quarter notes (tick / ticksPerQuarter)
     * whatever the meter's denominator; bars must be contiguous, and each play block must belong
     * to the bar that lists it.
     */
    private fun parseNormalizedSong(root: JSONObject): Song {
        val timebase = root.getJSONObject("timebase")
        val ticksPerQuarter = timebase.strictInt("ticksPerQuarter")
        val sourceBpm = root.getDouble("sourceBpm")
        // BPM must be finite, positive and within Int range because the Song stores it rounded to
        // Int.
        require(ticksPerQuarter > 0 &&
            !sourceBpm.isInfinite() &&
            !sourceBpm.isNaN() &&
            sourceBpm > 0.0 &&
            sourceBpm <= Int.MAX_VALUE.toDouble()) {
            "timebase 或 BPM 不正确"
        }
        val ticksPerQuarterDouble = ticksPerQuarter.toDouble()
        // An absent tuning offset means 0; a present one must be a strict integer within ±24.
        val tuningOffset = if (root.has("guitarTuningSemitones")) {
            root.strictInt("guitarTuningSemitones")
        } else {
            0
        }
        require(tuningOffset in MIN_GUITAR_TUNING_OFFSET_SEMITONES..MAX_GUITAR_TUNING_OFFSET_SEMITONES) {
            "guitarTuningSemitones 超出支持范围 -24...24"
        }

        val barsArray = root.getJSONArray("bars")
        val barJson = (0 until barsArray.length()).map(barsArray::getJSONObject)
        require(barJson.isNotEmpty()) { "歌曲没有小节" }

        val seenBarIds = mutableSetOf<String>()
        // 每个小节必须紧接上一小节的 endTick 开始
        var previousEndTick: Int? = null
        val bars = barJson.mapIndexed { index, row ->
            val barId = row.getString("id")
            val startTick = row.strictInt("startTick")
            val endTick = row.strictInt("endTick")
            val meter = row.getJSONObject("meter")
            val numerator = meter.strictInt("numerator")
            val denominator = meter.strictInt("denominator")
            // Duplicate bar ids fail because add returns false, and occurrenceIndex must equal the
            // bar's array position.
            require(
                barId.isNotBlank() &&
                    seenBarIds.add(barId) &&
                    row.strictInt("occurrenceIndex") == index &&
                    startTick >= 0 &&
                    endTick > startTick &&
                    numerator > 0 &&
                    denominator > 0
            ) {
                "第 ${index + 1} 小节字段不正确"
            }
            // With ticksPerQuarter 480, a bar spanning 0..1920 must be followed by one starting at
            // 1920.
            require(previousEndTick == null || previousEndTick == startTick) {
                "第 ${index + 1} 小节与前一小节不连续"
            }
            previousEndTick = endTick
            // Bar beats are tick / ticksPerQuarter, so 1920 at 480 gives 4.0.
            SongBar(
                id = barId,
                startBeat = startTick / ticksPerQuarterDouble,
                endBeat = endTick / ticksPerQuarterDouble,
                numerator = numerator,
                denominator = denominator,
                isAnacrusis = row.getBoolean("isAnacrusis")
            )
        }

        val playBlocksArray = root.getJSONArray("playBlocks")
        val blocks = buildMap {
            for (index in 0 until playBlocksArray.length()) {
                val block = playBlocksArray.getJSONObject(index)
                // put returns the earlier value for a repeated id, which fails the check.
                require(put(block.getString("id"), block) == null) { "演奏块 ID 重复" }
            }
        }
        val bankName = root.optString("chordBank", "C")
        val bank = if (bankName.equals("G", ignoreCase = true)) ChordBank.G_MAJOR else ChordBank.C_MAJOR
        // Each block may be referenced at most once; blocks that no bar references are not
        // rejected.
        val usedBlocks = mutableSetOf<String>()
        // Chords come out in bar order and then in each bar's playBlockIds order.
        val chords = bars.indices.flatMap { barIndex ->
            val rows = barJson[barIndex].getJSONArray("playBlockIds")
            List(rows.length()) { orderIndex ->
                val blockId = rows.getString(orderIndex)
                val block = blocks[blockId] ?: throw IllegalArgumentException("小节引用了无效演奏块 $blockId")
                require(usedBlocks.add(blockId) && block.getString("barId") == bars[barIndex].id) {
                    "演奏块所属小节错误或重复引用"
                }
                val startTick = block.strictInt("startTick")
                val endTick = block.strictInt("endTick")
                // A block must sit inside its bar's ticks and have positive length.
                require(
                    startTick >= barJson[barIndex].strictInt("startTick") &&
                        endTick <= barJson[barIndex].strictInt("endTick") &&
                        endTick > startTick
                ) { "演奏块 $blockId 越过真实小节边界" }

                val chordName = block.getString("chord")
                val resolved = D15ChordResolver.resolve(chordName)
                    ?: throw IllegalArgumentException("无法解析和弦：$chordName")
                val bankIndex = smartSongMatchKeyIndex(chordName, bank)
                    ?: throw IllegalArgumentException("无法匹配和弦：$chordName")
                // The id is the block id and duration is the exact tick length with no minimum;
                // non-null notes are shifted by the tuning offset and must stay within MIDI
                // 0..127, so note 120 with +12 gives 132 and fails.
                ChordEvent(
                    id = blockId,
                    barIndex = barIndex,
                    beat = startTick / ticksPerQuarterDouble,
                    chordIndex = bankIndex,
                    chordName = chordName,
                    stringNotes = resolved.stringNotes.map { note ->
                        note?.let { (it + tuningOffset).also { shifted ->
                            require(shifted in 0..127) { "调弦后音符超出 MIDI 范围" }
                        } }
                    },
                    duration = (endTick - startTick) / ticksPerQuarterDouble
                )
            }
        }
        require(chords.isNotEmpty()) { "歌曲没有和弦数据" }
        // Chords are not re-sorted here, so the input order must already be non-decreasing in
        // beat.
        require(chords.zipWithNext().all { (current, next) -> current.beat <= next.beat }) { "演奏块顺序不正确" }

        val displayLineRanges = displayLineRanges(root, bars.size)
        // Every bar index has an entry here, so the lyric lookup below finds each bar.
        val barToLine = buildMap {
            displayLineRanges.forEachIndexed { lineIndex, range ->
                range.forEach { put(it, lineIndex) }
            }
        }
        // Lyric ids combine the bar id with a 1-based position; ticks must be non-negative but are
        // not checked against bar bounds, and the result is sorted by beat.
        val lyrics = bars.flatMapIndexed { barIndex, parsedBar ->
            val rows = barJson[barIndex].getJSONArray("lyrics")
            List(rows.length()) { lyricIndex ->
                val row = rows.getJSONObject(lyricIndex)
                val tick = row.strictInt("tick")
                require(tick >= 0) { "歌词拍点不正确" }
                LyricEvent(
                    id = "${parsedBar.id}-lyric-${lyricIndex + 1}",
                    lineIndex = barToLine.getValue(barIndex),
                    beat = tick / ticksPerQuarterDouble,
                    text = row.getString("text")
                )
            }
        }.sortedBy { it.beat }

        // Line text joins the beat-sorted lyrics of that line, and line beats come from the real
        // bar edges rather than a uniform length.
        val displayLines = displayLineRanges.mapIndexed { lineIndex, range ->
            val text = lyrics.filter { it.lineIndex == lineIndex }.joinToString("") { it.text }
            SongDisplayLine(
                id = lineIndex,
                startBar = range.first,
                barCount = range.count(),
                startBeat = bars[range.first].startBeat,
                endBeat = bars[range.last].endBeat,
                text = text
            )
        }
        // beatsPerBar is taken from the first bar not marked as a pickup, because a pickup bar can
        // be short; the first bar is used only when every bar is a pickup.
        val displaySourceBar = bars.firstOrNull { !it.isAnacrusis } ?: bars.first()

        // Unlike v1, key and capo are required here, capoSource and beatUnit are fixed, and bpm is
        // rounded from the source value.
        return Song(
            chartId = root.optString("chartId").trim().ifBlank { null },
            title = root.getString("title"),
            artist = root.optString("artist").ifBlank { null },
            bpm = sourceBpm.roundToInt(),
            key = root.getString("key"),
            originalKey = root.optString("originalKey").ifBlank { null },
            capo = root.strictInt("capo"),
            capoSource = "default",
            beatsPerBar = displaySourceBar.endBeat - displaySourceBar.startBeat,
            beatUnit = 4,
            chordBank = bankName,
            chordNames = bank.chordNames,
            chords = chords,
            lyrics = lyrics,
            displayLines = displayLines,
            performance = root.optJSONObject("performance")
                ?.let(SmartSongAccompanimentJson::decodeEmbeddedPerformance),
            totalBeats = bars.last().endBeat,
            bars = bars,
            usesNormalizedPlayBlocks = true,
            guitarTuningSemitones = tuningOffset
        )
    }

    /**
     * Accepts only JSON numbers that are whole and fit in Int: 4.0 becomes 4, while 4.5 fails
     * because toInt gives 4, and a string such as "4" also fails; get throws JSONException if the
     * field is missing.
     */
    private fun JSONObject.strictInt(name: String): Int {
        val value = get(name)
        require(value is Number) { "$name 必须为整数" }
        val number = value.toDouble()
        require(
            !number.isInfinite() &&
                !number.isNaN() &&
                number >= Int.MIN_VALUE.toDouble() &&
                number <= Int.MAX_VALUE.toDouble() &&
                number == value.toInt().toDouble()
        ) { "$name 必须为整数" }
        return value.toInt()
    }

    /**
     * Chunk size used when bars have no explicit display line.
     */
    private const val DEFAULT_BARS_PER_LINE = 4
    /**
     * Tuning bounds are inclusive on both ends.
     */
    private const val MIN_GUITAR_TUNING_OFFSET_SEMITONES = -24
    private const val MAX_GUITAR_TUNING_OFFSET_SEMITONES = 24
    /**
     * Format strings are matched exactly, including case.
     */
    private const val LEGACY_FORMAT = "d15.timeline.v1"
    private const val FORMAT = "d15.timeline.v2"
}
