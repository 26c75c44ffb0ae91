package com.dorrafen.guitar.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives Compose under Robolectric without the ui-test artifacts: walks the semantics trees of every
 * window (activity, dialogs, popups) and performs their actions.
 */
object ComposeTestSupport {
    /**
     * Runs 20 frames (320 ms) on the main looper, laying out every window after each (nothing draws
     * here, which would). Frames wait for the clock, so endless animations can't hold a test.
     */
    fun idle() {
        ShadowChoreographer.setPaused(true)
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots(): List<RootForTest> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap(::composeRoots)
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every merged semantics node of every window, in tree order. */
    fun nodes(): List<SemanticsNode> {
        idle()
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** All texts and content descriptions on screen. */
    fun screenTexts(): List<String> = nodes().flatMap { it.texts() }

    fun find(text: String, substring: Boolean = false): SemanticsNode? =
        nodes().lastOrNull { node -> node.texts().any { if (substring) text in it else it == text } }

    fun node(text: String, substring: Boolean = false): SemanticsNode =
        find(text, substring) ?: fail("No node '$text' among ${screenTexts()}") as Nothing

    /** Clicks the node with this text, or its nearest clickable ancestor. */
    fun click(text: String, substring: Boolean = false) {
        var target: SemanticsNode? = node(text, substring)
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        (target ?: fail("'$text' is not clickable") as Nothing).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun typeText(text: String, into: SemanticsNode) {
        into.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Taps [node] at the fractions ([fx], [fy]) of its size, as a finger on its window would. */
    fun tap(node: SemanticsNode, fx: Float, fy: Float) {
        fun SemanticsNode.holds(id: Int): Boolean = this.id == id || children.any { it.holds(id) }
        val view = roots().first { it.semanticsOwner.rootSemanticsNode.holds(node.id) } as View
        val x = node.positionInRoot.x + node.size.width * fx
        val y = node.positionInRoot.y + node.size.height * fy
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, action, x, y, 0))
        }
        idle()
    }

    /** Answers the document picker [activity] started last with [uri], as the documents UI would. */
    fun pick(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }
}
