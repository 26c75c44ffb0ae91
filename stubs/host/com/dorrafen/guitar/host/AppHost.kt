/*
 * Stand-in for the Android device that hosts the app: the app's start command. It does
 * Robolectric's part as the host: starts MainActivity, lets it settle, and writes a screenshot of
 * the screen to the path it prints. With -Dguitar=stand-in it first attaches the stand-in guitar
 * (stubs/host/com/dorrafen/guitar/standin/StandInGuitar.kt), so that a scan in the app finds it.
 * The device's Android Keystore is AndroidKeyStoreStandIn beside it.
 */
package com.dorrafen.guitar.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.MainActivity
import com.dorrafen.guitar.standin.StandInGuitar
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("guitar") == "stand-in") StandInGuitar.attach(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
