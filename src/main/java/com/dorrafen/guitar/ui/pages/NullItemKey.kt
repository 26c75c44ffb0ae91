package com.dorrafen.guitar.ui.pages

/**
 * Returns null for every item, whatever its type.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
