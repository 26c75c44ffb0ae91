/*
 * Filters scanned device names, passing every device when showAll is set.
 */
package com.dorrafen.guitar.ui.pages

fun shouldShowBLEDevice(name: String, showAll: Boolean): Boolean {
    return showAll || name.contains("D15", ignoreCase = true) || name.contains("第十五")
}
