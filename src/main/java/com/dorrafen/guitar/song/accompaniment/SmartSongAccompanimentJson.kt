/*
 * Turns accompaniment JSON into model objects and checks it as it goes; any rule broken in the
 * content raises SmartSongAccompanimentFormatException, while a missing or mistyped required key
 * raises org.json's JSONException. The index lists chart-to-asset entries. Performance data is
 * decoded from either a standalone legacy document, which needs a chartId, or an embedded
 * performance object, where chartId is optional. Both entry points check the format tag first and
 * then share decodePerformancePayload. That function checks the timing header and decodes each
 * track through decodeTrack and decodeNotes. Track availability flags can also be encoded and
 * decoded on their own.
 */
package com.dorrafen.guitar.song.accompaniment

import org.json.JSONArray
import org.json.JSONObject

object SmartSongAccompanimentJson {
    private const val INDEX_FORMAT = "d15.accompaniment-index.v1"
    private const val PERFORMANCE_FORMAT = "d15.performance.v1"
    private const val LEGACY_DOCUMENT_FORMAT = "d15.accompaniment.v1"

    fun encodeTrackAvailability(availability: SmartSongTrackAvailability): JSONObject =
        JSONObject()
            .put("melody", availability.melody)
            .put("drums", availability.drums)
            .put("metronome", availability.metronome)

    /**
     * A null object gives null rather than all-false availability; a missing or non-boolean key
     * reads as false.
     */
    fun decodeTrackAvailability(json: JSONObject?): SmartSongTrackAvailability? = json?.let {
        SmartSongTrackAvailability(
            melody = it.optBoolean("melody", false),
            drums = it.optBoolean("drums", false),
            metronome = it.optBoolean("metronome", false),
        )
    }

    /**
     * Entry order is kept. Unlike decodeTrackAvailability, all three flags are required here, so a
     * missing flag throws JSONException instead of defaulting.
     */
    fun decodeIndex(json: String): List<SmartSongAccompanimentDescriptor> {
        val root = JSONObject(json)
        requireFormat(root, INDEX_FORMAT)
        val entries = root.getJSONArray("entries")
        val descriptors = ArrayList<SmartSongAccompanimentDescriptor>(entries.length())
        val chartIds = mutableSetOf<String>()
        val assets = mutableSetOf<String>()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val chartId = entry.getString("chartId").trim()
            val asset = entry.getString("asset").trim()
            if (chartId.isEmpty() || asset.isEmpty()) {
                throw SmartSongAccompanimentFormatException("伴奏索引包含空 chartId 或 asset")
            }
            // Set.add returns false for a value already seen, so any repeated chartId aborts the
            // whole index; "a" and " a " collide because both were trimmed first.
            if (!chartIds.add(chartId)) {
                throw SmartSongAccompanimentFormatException("伴奏索引 chartId 重复：$chartId")
            }
            if (!assets.add(asset)) {
                throw SmartSongAccompanimentFormatException("伴奏索引 asset 重复：$asset")
            }
            descriptors += SmartSongAccompanimentDescriptor(
                chartId = chartId,
                assetName = asset,
                availability = SmartSongTrackAvailability(
                    melody = entry.getBoolean("melody"),
                    drums = entry.getBoolean("drums"),
                    metronome = entry.getBoolean("metronome"),
                ),
            )
        }
        return descriptors
    }

    fun decodeDocument(json: String): SmartSongAccompanimentDocument {
        val root = JSONObject(json)
        requireFormat(root, LEGACY_DOCUMENT_FORMAT)
        // The legacy standalone document must carry a non-blank chartId.
        return decodePerformancePayload(root, requiresChartId = true)
    }

    fun decodeEmbeddedPerformance(json: JSONObject): SmartSongAccompanimentDocument {
        requireFormat(json, PERFORMANCE_FORMAT)
        // An embedded performance may leave chartId out, and it then decodes as null.
        return decodePerformancePayload(json, requiresChartId = false)
    }

    private fun decodePerformancePayload(
        root: JSONObject,
        requiresChartId: Boolean,
    ): SmartSongAccompanimentDocument {
        // requireFormat has already matched this tag, so the stored format is always the expected
        // one for the entry point used.
        val format = root.getString("format")
        // optString yields an empty string for a missing key, so a missing or blank chartId
        // becomes null.
        val chartId = root.optString("chartId").trim().takeIf { it.isNotEmpty() }
        val sourceBpm = root.getDouble("sourceBpm")
        val ticksPerBeat = root.getInt("ticksPerBeat")
        val totalTicks = root.getInt("totalTicks")
        val performanceBeatOffset = root.getDouble("performanceBeatOffset")
        val performanceBeatsPerTimelineBeat = root.getDouble("performanceBeatsPerTimelineBeat")
        if (requiresChartId && chartId == null) {
            throw SmartSongAccompanimentFormatException("chartId 不能为空")
        }
        // isFinite catches NaN, which would otherwise slip past the <= comparison because every
        // comparison with NaN is false.
        if (!sourceBpm.isFinite() || sourceBpm <= 0.0) {
            throw SmartSongAccompanimentFormatException("sourceBpm 必须为正数")
        }
        if (ticksPerBeat <= 0) {
            throw SmartSongAccompanimentFormatException("ticksPerBeat 必须大于 0")
        }
        if (totalTicks < 0) {
            throw SmartSongAccompanimentFormatException("totalTicks 不能为负数")
        }
        if (!performanceBeatOffset.isFinite()) {
            throw SmartSongAccompanimentFormatException("performanceBeatOffset 必须为有限数")
        }
        if (!performanceBeatsPerTimelineBeat.isFinite() || performanceBeatsPerTimelineBeat <= 0.0) {
            throw SmartSongAccompanimentFormatException("performanceBeatsPerTimelineBeat 必须为正数")
        }

        val tracks = root.getJSONObject("tracks")
        val melody = decodeTrack(tracks.getJSONObject("melody"), "melody")
        val drums = decodeTrack(tracks.getJSONObject("drums"), "drums")
        // Guitar is optional: an absent key or a JSON null gives null, while melody and drums are
        // required.
        val guitar = if (tracks.has("guitar") && !tracks.isNull("guitar")) {
            decodeTrack(tracks.getJSONObject("guitar"), "guitar")
        } else {
            null
        }
        return SmartSongAccompanimentDocument(
            format = format,
            chartId = chartId,
            sourceBpm = sourceBpm,
            ticksPerBeat = ticksPerBeat,
            totalTicks = totalTicks,
            performanceBeatOffset = performanceBeatOffset,
            performanceBeatsPerTimelineBeat = performanceBeatsPerTimelineBeat,
            melody = melody,
            drums = drums,
            guitar = guitar,
        )
    }

    private fun decodeTrack(json: JSONObject, fieldName: String): SmartSongAccompanimentTrack {
        // A missing or blank name falls back to the track's key, such as "melody".
        val name = json.optString("name").trim().ifEmpty { fieldName }
        val program = json.getInt("program")
        if (program !in 0..127) {
            throw SmartSongAccompanimentFormatException("$fieldName.program 超出 MIDI 范围")
        }
        val notes = json.getJSONArray("notes")
        val decodedNotes = decodeNotes(notes, fieldName)
        val track = SmartSongAccompanimentTrack(name, program, decodedNotes)
        // The track is built before this check because pitchChannelCount is computed by the track
        // from its notes.
        if (track.pitchChannelCount > 6) {
            throw SmartSongAccompanimentFormatException(
                "$fieldName 同时滑音超过6个，暂不支持安全播放",
            )
        }
        return track
    }

    private fun decodeNotes(
        notes: JSONArray,
        fieldName: String,
    ): List<SmartSongAccompanimentNote> =
        List(notes.length()) { index ->
            val note = notes.getJSONObject(index)
            val tick = note.exactInt("tick")
            val durationTicks = note.exactInt("durationTicks")
            val midiNote = note.exactInt("note")
            val velocity = note.exactInt("velocity")
            // The tick > Int.MAX_VALUE - durationTicks test keeps tick + durationTicks within Int;
            // with durationTicks 10, the largest allowed tick is Int.MAX_VALUE - 10. Velocity 0 is
            // rejected.
            if (
                tick < 0 ||
                durationTicks <= 0 ||
                tick > Int.MAX_VALUE - durationTicks ||
                midiNote !in 0..127 ||
                velocity !in 1..127
            ) {
                throw SmartSongAccompanimentFormatException("$fieldName.notes[$index] 数值无效")
            }
            val pitchBends = if (note.has("pitchBends") && !note.isNull("pitchBends")) {
                val array = note.getJSONArray("pitchBends")
                // Drum notes may never carry pitch bends, and a bend curve must have between 1 and
                // 4096 points.
                if (fieldName == "drums" || array.length() !in 1..4096) {
                    throw SmartSongAccompanimentFormatException("$fieldName.notes[$index] 滑音曲线无效")
                }
                // Starting at -1 lets a first offset of 0 pass the strictly increasing check.
                var previousOffset = -1
                List(array.length()) { pointIndex ->
                    val point = array.getJSONObject(pointIndex)
                    val offset = point.exactInt("offsetTicks")
                    val semitones = point.getDouble("semitones")
                    // Only the first point is tied to offset 0, and later points pass this flag.
                    // For example, offsets 0, 120, 240 on a 240-tick note are valid because the
                    // end offset may equal durationTicks, but a curve starting at 10 is rejected.
                    val startsAtNoteOrigin = pointIndex != 0 || offset == 0
                    if (
                        !startsAtNoteOrigin ||
                        offset <= previousOffset ||
                        offset > durationTicks ||
                        !semitones.isFinite() ||
                        kotlin.math.abs(semitones) > 24.0
                    ) {
                        throw SmartSongAccompanimentFormatException("$fieldName.notes[$index] 滑音曲线无效")
                    }
                    previousOffset = offset
                    SmartSongPitchBend(offset, semitones)
                }
            } else {
                emptyList()
            }
            SmartSongAccompanimentNote(
                tick = tick,
                durationTicks = durationTicks,
                note = midiNote,
                velocity = velocity,
                pitchBends = pitchBends,
            )
        }

    /**
     * Reads the value as a double so that 12.0 is accepted and 12.5 rejected. toInt saturates, so
     * 3e10 becomes Int.MAX_VALUE, differs from the original, and is rejected. NaN converts to 0
     * but fails isFinite.
     */
    private fun JSONObject.exactInt(name: String): Int {
        val number = getDouble(name)
        val integer = number.toInt()
        if (!number.isFinite() || number != integer.toDouble()) {
            throw SmartSongAccompanimentFormatException("$name 必须是有效整数")
        }
        return integer
    }

    private fun requireFormat(root: JSONObject, expected: String) {
        // A missing format key reads as an empty string and is reported as unsupported.
        val actual = root.optString("format")
        if (actual != expected) {
            throw SmartSongAccompanimentFormatException("不支持的格式：$actual")
        }
    }
}
