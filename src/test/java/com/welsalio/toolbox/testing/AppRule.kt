package com.welsalio.toolbox.testing

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welsalio.toolbox.MainActivity
import com.welsalio.toolbox.data.ToolboxViewModel
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * MainActivity started as a user starts it, once the test has prepared its device, and the taps
 * that lead to a tool. Compose finders and waits go through it as through any compose rule.
 */
@OptIn(ExperimentalTestApi::class)
class AppRule private constructor(private val compose: ComposeTestRule) : ComposeTestRule by compose {
    constructor(effectContext: CoroutineContext = EmptyCoroutineContext) : this(createEmptyComposeRule(effectContext))

    lateinit var scenario: ActivityScenario<MainActivity>
        private set

    val activity: MainActivity get() {
        var a: MainActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            try { base.evaluate() } finally { if (::scenario.isInitialized) scenario.close() }
        }
    }, description)

    /** A cold start: the process's first view-model (splash, then the root probe), welcome dialog as [welcomeAccepted] leaves it. */
    fun start(welcomeAccepted: Boolean = true) {
        ToolboxViewModel::class.java.getDeclaredField("hasShownStartup").apply { isAccessible = true }.setBoolean(null, false)
        if (welcomeAccepted) {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("welcome_accepted", true).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) = waitUntil(timeoutMs) {
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the view-model's next poll (every 8 s) run. */
    fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))

    /** Starts the app unless started, opens the tools tab and the tool named [name] in it. */
    fun openTool(name: String) {
        if (!::scenario.isInitialized) start()
        waitFor("工具")
        onAllNodesWithText("工具")[0].performClick()
        waitUntil(30_000) { onAllNodesWithContentDescription("打开 $name").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("打开 $name").performScrollTo().performClick()
    }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
