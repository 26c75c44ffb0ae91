package com.dorrafen.guitar.ui.pages

/**
 * Returns null for any item, so all items share one content type.
 */
private class NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
