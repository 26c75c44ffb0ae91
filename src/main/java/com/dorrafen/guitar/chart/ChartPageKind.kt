/*
 * Distinguishes image pages from PDF pages within a chart document.
 */
package com.dorrafen.guitar.chart

enum class ChartPageKind {
    IMAGE,
    PDF,
}
