package com.dorrafen.guitar.ui.pages

private class ItemContentTypeAt(
    private val contentType: (SheetRow) -> Any?,
    private val items: List<SheetRow>,
) : (Int) -> Any? {
    /**
     * Maps an index to its row's content type; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
