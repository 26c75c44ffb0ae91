/*
 * Maps chart ids to accompaniment descriptors decoded from an index JSON, then loads and checks
 * each chart's document through an injected asset loader. Construction goes only through
 * fromIndexJson. load returns Unavailable for an unknown or null id, and turns a missing asset, a
 * decode error or a mismatch into Invalid rather than throwing.
 */
package com.dorrafen.guitar.song.accompaniment

import org.json.JSONException

class SmartSongAccompanimentRepository private constructor(
    descriptors: List<SmartSongAccompanimentDescriptor>,
    private val assetLoader: (String) -> String?
) {
    /**
     * If two descriptors share a chartId, associateBy keeps the last one.
     */
    private val descriptorsByChartId = descriptors.associateBy(
        SmartSongAccompanimentDescriptor::chartId
    )

    fun availability(chartId: String?): SmartSongTrackAvailability? =
        chartId?.let(descriptorsByChartId::get)?.availability

    fun load(chartId: String?): SmartSongAccompanimentLoadResult {
        val descriptor = chartId?.let(descriptorsByChartId::get)
            ?: return SmartSongAccompanimentLoadResult.Unavailable
        val rawJson = assetLoader(descriptor.assetName)
            ?: return SmartSongAccompanimentLoadResult.Invalid(
                "未找到 ${descriptor.assetName}.json"
            )
        return try {
            val document = SmartSongAccompanimentJson.decodeDocument(rawJson)
            if (document.chartId != descriptor.chartId) {
                throw SmartSongAccompanimentFormatException("伴奏 JSON 与当前歌曲不匹配")
            }
            val hasMelody = document.melody.notes.isNotEmpty()
            val hasDrums = document.drums.notes.isNotEmpty()
            // The index's melody and drums flags must match whether each decoded track has notes,
            // so an index that claims drums for an empty drums track is rejected.
            if (hasMelody != descriptor.availability.melody ||
                hasDrums != descriptor.availability.drums
            ) {
                throw SmartSongAccompanimentFormatException("伴奏索引与实际轨道不一致")
            }
            SmartSongAccompanimentLoadResult.Available(
                SmartSongAccompanimentBundle(descriptor, document)
            )
        } catch (exception: Exception) {
            // The format exceptions thrown above also land here, so their message becomes the
            // Invalid reason.
            SmartSongAccompanimentLoadResult.Invalid(
                exception.message ?: "伴奏 JSON 无效"
            )
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromIndexJson(
            indexJson: String,
            assetLoader: (String) -> String?
        ): SmartSongAccompanimentRepository =
            SmartSongAccompanimentRepository(
                descriptors = SmartSongAccompanimentJson.decodeIndex(indexJson),
                assetLoader = assetLoader
            )
    }
}
