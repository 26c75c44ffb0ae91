/*
 * Builds download progress text, showing received and total sizes in MB from 1024*1024 bytes up,
 * else KB, each with one decimal.
 */
package com.dorrafen.guitar.song

import java.util.Locale

internal object D15OfficialSongs {
    /**
     * For example, 1572864 gives 1.5 MB and 512 gives 0.5 KB.
     */
    private fun downloadMessageAmount(value: Long): String = if (value >= 1024 * 1024) {
        String.format(Locale.CHINA, "%.1f MB", value / (1024.0 * 1024.0))
    } else {
        String.format(Locale.CHINA, "%.1f KB", value / 1024.0)
    }

    fun downloadMessage(
        received: Long,
        total: Int,
        percent: Int,
    ): String =
        "已下载 ${downloadMessageAmount(received)} / ${downloadMessageAmount(total.toLong())} · $percent%"
}
