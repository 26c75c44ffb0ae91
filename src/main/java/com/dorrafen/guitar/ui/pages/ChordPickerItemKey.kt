/*
 * Maps a list index to its item key by applying keyFn to items[index].
 */
package com.dorrafen.guitar.ui.pages

class ChordPickerItemKey(
    private val keyFn: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return keyFn(items[index])
    }
}
