/*
 * Maps a list index to the content type of items[index], for index-based lazy list APIs.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.song.SmartSongLyricTextLayout

class LyricScrollItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SmartSongLyricTextLayout.Row>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
