/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.dorrafen.guitar.ui.pages

data object ChordPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
