/*
 * Maps a list index to the key of items[index], so list keys follow rows.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.song.SmartSongLyricTextLayout

class LyricScrollItemKey(
    private val key: (Any) -> Any,
    private val items: List<SmartSongLyricTextLayout.Row>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
