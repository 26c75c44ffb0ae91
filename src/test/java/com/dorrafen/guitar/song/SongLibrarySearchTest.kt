package com.dorrafen.guitar.song

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SongLibrarySearchTest {
    private val sunny = SongListItem("1", "晴天", "周杰伦", "周杰伦")
    private val river = SongListItem("2", "Moon River", "", "Andy Williams")
    private val index = SongLibraryTextIndex(listOf(sunny, river))

    @Test
    fun findsByTitlePinyinInitialsAndNearMiss() {
        assertEquals(0, index.rank(sunny, "晴天"))
        assertEquals(1, index.rank(sunny, "qingtian"))
        assertEquals(1, index.rank(sunny, "QT"))
        assertEquals(1, index.rank(sunny, "zhoujielun"))
        // Two typos are forgiven from 8 letters, one from 4; shorter queries must match exactly.
        assertEquals(1, index.rank(sunny, "qingtain"))
        assertEquals(1, index.rank(river, "moonrivr"))
        assertNull(index.rank(sunny, "qingtaim"))
        assertNull(index.rank(river, "mxn"))
        assertEquals(1, index.rank(river, "river"))
    }

    @Test
    fun listsByScopeAndOrder() {
        val shown = index.displayed(listOf(river, sunny), "", SongLibraryScope.ALL, SongLibrarySort.TITLE, emptySet(), emptyMap())
        assertEquals(listOf(river, sunny), shown)
        val favourites = index.displayed(listOf(river, sunny), "", SongLibraryScope.FAVORITES, SongLibrarySort.TITLE, setOf(sunny.libraryKey), emptyMap())
        assertEquals(listOf(sunny), favourites)
        val recent = index.displayed(listOf(river, sunny), "", SongLibraryScope.RECENT, SongLibrarySort.TITLE, emptySet(), mapOf(river.libraryKey to 1L, sunny.libraryKey to 2L))
        assertEquals(listOf(sunny, river), recent)
    }
}
