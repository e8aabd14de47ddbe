package com.welsalio.toolbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.testing.TestDevice
import com.welsalio.toolbox.ui.TOP_LEVEL_TAB_LABELS
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: MainActivity on Robolectric against a copy of the sample device stubs/device,
 * a screenshot of each tab written to target/start-N.png and the text on screen printed.
 * Run with `mvn test -Dtest=StartApp` (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen, not the tests' tall one
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        TestDevice.reset()
        File("stubs/device").copyRecursively(TestDevice.root, overwrite = true)
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("welcome_accepted", true).commit()
        base
    }.around(compose)

    @Test fun start() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText(TOP_LEVEL_TAB_LABELS[1]).fetchSemanticsNodes().isNotEmpty() }
        TOP_LEVEL_TAB_LABELS.forEachIndexed { i, label ->
            compose.onAllNodesWithText(label)[0].performClick()
            compose.mainClock.advanceTimeBy(3_000)
            // A tab's own su reads (About's root state and device rows) run off the UI clock: wait for their answers.
            compose.waitUntil(30_000) {
                listOf("读取中", "检测中").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty() }
            }
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            compose.runOnUiThread { view.draw(Canvas(bitmap)) }
            File("target/start-$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $label (target/start-$i.png)")
            compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    n.children.forEach(::walk)
                }
                walk(root)
            }
        }
    }
}
