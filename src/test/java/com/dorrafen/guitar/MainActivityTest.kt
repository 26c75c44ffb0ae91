/*
 * Launches the main activity under Robolectric and checks that every page's tab title and the
 * fixed connection label are on screen.
 */
package com.dorrafen.guitar

import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.MainPage
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheThreeTabsAndTheConnectionButton() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // If a lookup fails, the message names the page's enum entry, so the missing tab is
        // identified.
        MainPage.entries.forEach { assertNotNull(it.name, find(it.title)) }
        assertNotNull(find("蓝牙连接"))
    }
}
