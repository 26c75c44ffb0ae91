/*
 * Maps a list index to a content type by applying contentTypeFn to items[index].
 */
package com.dorrafen.guitar.ui.pages

class ChordPickerContentType(
    private val contentTypeFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentTypeFn(items[index])
    }
}
