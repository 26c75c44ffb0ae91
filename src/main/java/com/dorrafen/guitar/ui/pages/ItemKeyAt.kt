package com.dorrafen.guitar.ui.pages

private class ItemKeyAt(
    private val key: (SheetRow) -> Any,
    private val items: List<SheetRow>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or items[p1] throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
