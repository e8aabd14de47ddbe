/*
 * Hosts the Compose UI, handing one activity-scoped view model and two persisted appearance
 * settings to the themed scaffold. onStart and onStop pass foreground and background transitions
 * on to the view model. Theme mode and vividness are read from a private preferences file into
 * Compose state on first composition. Each change callback updates that state, which recomposes
 * the theme, and then writes the new key with apply.
 */
package com.welsalio.toolbox

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.welsalio.toolbox.data.ToolboxViewModel
import com.welsalio.toolbox.ui.AppScaffold
import com.welsalio.toolbox.ui.theme.ContentVividness
import com.welsalio.toolbox.ui.theme.ThemeMode
import com.welsalio.toolbox.ui.theme.ToolboxTheme

private const val PREF_THEME_MODE = "theme_mode"
private const val PREF_VIVIDNESS = "theme_vividness"

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity by viewModels, so it survives configuration changes, and one
     * instance serves both the lifecycle hooks and the scaffold.
     */
    private val toolboxViewModel: ToolboxViewModel by viewModels()

    override fun onStart() {
        super.onStart()
        toolboxViewModel.onAppForeground()
    }

    override fun onStop() {
        // Notified before super.onStop, the reverse of onStart, which notifies after
        // super.onStart.
        toolboxViewModel.onAppBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Remembered so the preferences file is looked up once per composition instead of on
            // every recomposition.
            val prefs: SharedPreferences = remember { getSharedPreferences("toolbox_settings", MODE_PRIVATE) }

            // 主题模式跨重启持久化
            var themeMode by remember {
                mutableStateOf(ThemeMode.from(prefs.getString(PREF_THEME_MODE, null)))
            }
            // 内容鲜艳度跨重启持久化
            var vividness by remember {
                mutableStateOf(ContentVividness.from(prefs.getString(PREF_VIVIDNESS, null)))
            }

            ToolboxTheme(themeMode = themeMode, vividness = vividness) {
                AppScaffold(
                    viewModel = toolboxViewModel,
                    themeMode = themeMode,
                    vividness = vividness,
                    onThemeModeChange = { newMode ->
                        themeMode = newMode
                        prefs.edit().putString(PREF_THEME_MODE, newMode.key).apply()
                    },
                    onVividnessChange = { newVividness ->
                        vividness = newVividness
                        prefs.edit().putString(PREF_VIVIDNESS, newVividness.key).apply()
                    },
                )
            }
        }
    }
}
