/*
 * Lists the three main pages, each carrying a fixed display title.
 */
package com.dorrafen.guitar.ui

enum class MainPage(val title: String) {
    HARDWARE("\u63a7\u5236"),
    SONGS("\u667a\u80fd\u8c31"),
    CHARTS("\u56fe\u7247\u8c31")
}
