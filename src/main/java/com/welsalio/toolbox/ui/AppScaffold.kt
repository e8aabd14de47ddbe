/*
 * Builds the app's top-level Compose shell. While the view-model state is Loading it shows a
 * branded splash; otherwise it shows four top-level tabs, tool detail pages, a report screen, a
 * donation screen and a floating bottom bar. Navigation lives in local saveable state (topRoute,
 * detailRoute, reportPath, donationOpen). AppScaffold folds that state into one destination string
 * with the priority report, then donation, then detail, then main. That string keys the outer
 * animation, decides whether the bar shows and drives the back handler. MainContent picks between
 * a detail page and the tab content, and DetailScreen maps a route to a fixed screen, a module web
 * view or a generic page headed by the registry name.
 */
package com.welsalio.toolbox.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Process
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.R
import com.welsalio.toolbox.data.ModuleRegistry
import com.welsalio.toolbox.data.ToolboxViewModel
import com.welsalio.toolbox.data.model.AppState
import com.welsalio.toolbox.ui.components.FloatingBarTab
import com.welsalio.toolbox.ui.components.FloatingBottomBar
import com.welsalio.toolbox.ui.components.WelcomeDialog
import com.welsalio.toolbox.ui.screens.AboutScreen
import com.welsalio.toolbox.ui.screens.BrightnessScreen
import com.welsalio.toolbox.ui.screens.ChargeScreen
import com.welsalio.toolbox.ui.screens.DonationScreen
import com.welsalio.toolbox.ui.screens.FanScreen
import com.welsalio.toolbox.ui.screens.FpsRecScreen
import com.welsalio.toolbox.ui.screens.HomeScreen
import com.welsalio.toolbox.ui.screens.ModuleWebViewScreen
import com.welsalio.toolbox.ui.screens.PowerStatsScreen
import com.welsalio.toolbox.ui.screens.PrivacyRulesScreen
import com.welsalio.toolbox.ui.screens.ReportScreen
import com.welsalio.toolbox.ui.screens.SettingsScreen
import com.welsalio.toolbox.ui.screens.SleepToolsScreen
import com.welsalio.toolbox.ui.screens.SocWebViewScreen
import com.welsalio.toolbox.ui.screens.SystemToolsScreen
import com.welsalio.toolbox.ui.screens.ThreadOverlayScreen
import com.welsalio.toolbox.ui.screens.ThreadPinScreen
import com.welsalio.toolbox.ui.screens.ThreadRecorderScreen
import com.welsalio.toolbox.ui.screens.ToolsScreen
import com.welsalio.toolbox.ui.screens.WifiScreen
import com.welsalio.toolbox.ui.theme.ContentVividness
import com.welsalio.toolbox.ui.theme.ThemeMode
import com.welsalio.toolbox.ui.theme.bg
import com.welsalio.toolbox.ui.theme.textSub
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/**
 * Route keys. The four top-level ones go through tabIndexForRoute and topRouteForTabIndex; the
 * others are detail routes matched directly in DetailScreen.
 */
private const val HOME_ROUTE = "home"

private const val TOOLS_ROUTE = "tools"

private const val SETTINGS_ROUTE = "settings"

private const val ABOUT_ROUTE = "about"

private const val SYSTEM_TOOLS_ROUTE = "system_tools"

private const val PRIVACY_BLOCK_ROUTE = "privacy_block"

private const val SLEEP_TOOLS_ROUTE = "sleep_tools"

private const val THREAD_OVERLAY_ROUTE = "thread_overlay"

private const val THREAD_PIN_ROUTE = "thread_pin"

private const val THREAD_RECORD_ROUTE = "thread_record"

private const val POWER_STATS_ROUTE = "power_stats"

/**
 * Preference key. While it is false or absent, WelcomeDialog opens on launch, and accepting the
 * dialog stores true.
 */
private const val KEY_WELCOME_ACCEPTED = "welcome_accepted"

/** 顶层 4 个标签页; 与 [TOP_LEVEL_ICONS] 一一对应, 校验不变量见下方 [TOP_LEVEL_TABS]. */
val TOP_LEVEL_TAB_LABELS = listOf("首页", "工具", "设置", "关于")

/** 顶层 Tab 图标. */
private val TOP_LEVEL_ICONS = listOf(
    Icons.Rounded.Home,
    Icons.Rounded.Build,
    Icons.Rounded.Settings,
    Icons.Rounded.Info,
)

/** 顶层 Tab = 图标 + 标签; icons 与 labels 数量不一致时初始化即失败。 */
private val TOP_LEVEL_TABS: List<Pair<ImageVector, String>> = run {
    // A plain zip would silently cut the longer list down to the shorter one. The require instead
    // throws IllegalArgumentException while this file's top-level properties initialise, so a
    // mismatch fails on first use.
    require(TOP_LEVEL_ICONS.size == TOP_LEVEL_TAB_LABELS.size) {
        "底栏图标数(${TOP_LEVEL_ICONS.size})与标签数(${TOP_LEVEL_TAB_LABELS.size})不一致"
    }
    TOP_LEVEL_ICONS.zip(TOP_LEVEL_TAB_LABELS)
}

/**
 * Any route that is not tools, settings or about gives 0, including HOME_ROUTE and detail routes;
 * for example "wifi_switcher" selects the home tab. The top-nav transition also uses these indices
 * to pick a slide direction.
 */
internal fun tabIndexForRoute(route: String): Int = when (route) {
    TOOLS_ROUTE -> 1
    SETTINGS_ROUTE -> 2
    ABOUT_ROUTE -> 3
    else -> 0
}

/**
 * This is the inverse of tabIndexForRoute for indices 0 to 2. Every other index, including
 * negative ones, falls to ABOUT_ROUTE, so 7 gives "about".
 */
internal fun topRouteForTabIndex(index: Int): String = when (index) {
    0 -> HOME_ROUTE
    1 -> TOOLS_ROUTE
    2 -> SETTINGS_ROUTE
    else -> ABOUT_ROUTE
}

/** 判断工具路由在已安装模块列表里是否可见 (经注册表 [ModuleRegistry]). */
internal fun isInstalledToolRoute(route: String, installedModules: List<String>): Boolean {
    // A route with no registry entry is reported as not installed without consulting the installed
    // list; otherwise ModuleRegistry.isVisible decides.
    val entry = ModuleRegistry.entryOf(route) ?: return false
    return ModuleRegistry.isVisible(entry, installedModules)
}

/**
 * Takes the destination string built in AppScaffold. For example, "detail:wifi_switcher" and
 * "report:x" give false, and "main" gives true.
 */
internal fun shouldShowBottomBar(
    destination: String,
): Boolean = !destination.startsWith("report:") &&
    destination != "donation" &&
    !destination.startsWith("detail:")

/**
 * 顶层骨架. Loading 期间显示品牌 Logo 占位;
 * 其余状态渲染顶层 Tab、详情页、报告 / 捐赠页与悬浮底栏.
 */
@Composable
fun AppScaffold(
    viewModel: ToolboxViewModel,
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    vividness: ContentVividness = ContentVividness.NORMAL,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    onVividnessChange: (ContentVividness) -> Unit = {},
) {
    // The State object is kept apart from the delegated value because appScaffoldDetailRouteEffect
    // receives the holder itself rather than a snapshot.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    // Returning here means none of the remember calls below run while loading. They start fresh
    // once Data or NoRoot arrives, and if the state later returns to Loading they leave
    // composition and their values are dropped.
    if (state is AppState.Loading) {
        StartupScreen()
        return
    }

    var topRoute by rememberSaveable { mutableStateOf(HOME_ROUTE) }
    val detailRouteHolder = rememberSaveable { mutableStateOf<String?>(null) }
    var detailRoute by detailRouteHolder
    // This is true only on the home tab with no detail open. Each time it flips, the
    // LaunchedEffect cancels its previous coroutine and restarts with the new value.
    val onHome = topRoute == HOME_ROUTE && detailRoute == null
    LaunchedEffect(onHome) {
        appScaffoldLightPollingEffect(viewModel, onHome)
    }
    // reportPath and donationOpen are overlays that take priority over the tab and detail routes
    // when destination is computed.
    var reportPath by rememberSaveable { mutableStateOf<String?>(null) }
    var donationOpen by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // The remembered handle is reused for the welcome flag. The double-back setting is written
    // through a fresh getSharedPreferences call on the same "toolbox_settings" file.
    val preferences = remember(context) {
        context.getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
    }
    // The preference is read only when the value is first created; after recreation, the saved
    // value wins over the stored preference.
    var exitOnDoubleBack by rememberSaveable {
        mutableStateOf(preferences.getBoolean("exit_on_double_back", false))
    }
    // The dialog shows whenever the acceptance flag has not yet been stored.
    var showWelcome by rememberSaveable {
        mutableStateOf(!preferences.getBoolean(KEY_WELCOME_ACCEPTED, false))
    }
    // DetailScreen needs AppState.Data, so any other state drops the open detail, and with Data a
    // detail whose tool is no longer installed closes. Until this effect runs, MainContent still
    // covers the non-Data states for a detail route.
    LaunchedEffect(state, detailRoute) {
        if (state !is AppState.Data) detailRoute = null
        // Runs after the reset above. Because detailRoute delegates to detailRouteHolder, the
        // holder passed in already holds null when the state is not Data.
        appScaffoldDetailRouteEffect(stateHolder, detailRouteHolder)
    }
    // HomeScreen sets this through onHomeDetailChange. It uses remember rather than
    // rememberSaveable, so it returns to false after recreation.
    var barHiddenByContent by remember { mutableStateOf(false) }
    // Order sets priority. For example, reportPath "a.csv" with donationOpen true gives
    // "report:a.csv", so the report shows on top.
    val destination = when {
        reportPath != null -> "report:$reportPath"
        donationOpen -> "donation"
        detailRoute != null -> "detail:$detailRoute"
        else -> "main"
    }
    // The bar needs both a destination that allows it and content that has not asked to hide it.
    // Scroll hiding does not remove it; it only slides and fades it via barTranslation.
    val showBottomBar = shouldShowBottomBar(destination) && !barHiddenByContent
    val density = LocalDensity.current
    // One holder is shared by the scroll connection, which writes it during scrolling, and by
    // appScaffoldNavBarEffect, which runs again on every destination change.
    val barHiddenByScrollHolder = rememberSaveable { mutableStateOf(false) }
    val barHiddenByScroll by barHiddenByScrollHolder
    // Keyed on destination, so this effect restarts each time the user moves between report,
    // donation, detail and main.
    LaunchedEffect(destination) { appScaffoldNavBarEffect(barHiddenByScrollHolder) }
    // 底栏被滚动隐藏时向下平移 94dp
    val barTranslation by animateFloatAsState(
        targetValue = if (barHiddenByScroll) with(density) { 94.dp.toPx() } else 0f,
        animationSpec = tween(220),
        label = "bottom-bar-translation",
    )
    // Created once around the shared holder. It is attached to the outer AnimatedContent, so
    // scrolling in any destination passes through it.
    val scrollConnection = remember { AppScaffoldScrollConnection(barHiddenByScrollHolder) }
    // A value of 0 means no pending first press. uptimeMillis minus 0 is normally well over 2000,
    // so the next home press shows the toast instead of exiting.
    var lastBackTime by remember { mutableStateOf(0L) }
    // Keyed on destination because the lambda captures it as a plain value. The other vars are
    // delegated state and are read fresh each time back is pressed.
    val onBack = remember<() -> Unit>(
        destination,
        context,
    ) {
        {
            // Back closes the topmost layer first. With a report open over a detail on the tools
            // tab, the first press clears the report, the second clears the detail and the third
            // returns to home.
            when {
                destination.startsWith("report:") -> reportPath = null
                destination == "donation" -> donationOpen = false
                detailRoute != null -> detailRoute = null
                topRoute != HOME_ROUTE -> {
                    topRoute = HOME_ROUTE
                    // Clearing the timestamp stops a press made just before switching tabs from
                    // counting as the first of a home double press.
                    lastBackTime = 0L
                }
                else -> {
                    // 首页两秒内连按两次返回才退出
                    val now = SystemClock.uptimeMillis()
                    // For example, a second press 1500 ms after the first exits, while one 2500 ms
                    // later only restarts the two-second window.
                    if (now - lastBackTime < 2000L) {
                        if (exitOnDoubleBack) {
                            // In this mode the task is removed from recents and the process is
                            // ended right away; the other branch only finishes the activity.
                            context.findActivity()?.finishAndRemoveTask()
                            Process.killProcess(Process.myPid())
                        } else {
                            context.findActivity()?.finish()
                        }
                    } else {
                        lastBackTime = now
                        Toast.makeText(
                            context,
                            if (exitOnDoubleBack) "再按一次返回键退出应用" else "再按一次返回键退出",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }

    // The handler is always enabled, so the default back action never runs while this is composed;
    // leaving the app goes through finish in onBack.
    BackHandler(onBack = onBack)

    // Window insets are zeroed here and applied by hand: the safe-drawing top inset on
    // AnimatedContent, and the bottom inset in the bar padding.
    Scaffold(containerColor = bg, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { pv ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(listOf(bg, bg))),
            contentAlignment = Alignment.TopStart,
        ) {
            // The report cases are checked before the detail cases, so detail-to-report uses the
            // report fade. In the slide case, entering donation uses direction 1 and the new page
            // comes in from the right; leaving donation uses -1 and it comes from the left.
            AnimatedContent(
                targetState = destination,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding())
                    .nestedScroll(scrollConnection),
                transitionSpec = {
                    when {
                        targetState.startsWith("report:") -> {
                            fadeIn(tween(200)) togetherWith fadeOut(tween(150))
                        }
                        initialState.startsWith("report:") -> {
                            fadeIn(tween(150)) togetherWith fadeOut(tween(200))
                        }
                        targetState.startsWith("detail:") -> {
                            fadeIn(tween(180)) togetherWith fadeOut(tween(120))
                        }
                        initialState.startsWith("detail:") -> {
                            fadeIn(tween(140)) togetherWith fadeOut(tween(180))
                        }
                        else -> {
                            val direction = if (targetState == "donation") 1 else -1
                            (slideInHorizontally(tween(260)) { it * direction } + fadeIn(tween(220))) togetherWith
                                (slideOutHorizontally(tween(260)) { -it * direction } + fadeOut(tween(160)))
                        }
                    }
                },
                label = "app-nav",
            ) { destinationKey ->
                when {
                    // removePrefix strips only the leading "report:", so the rest of the string
                    // passes to ReportScreen unchanged.
                    destinationKey.startsWith("report:") -> {
                        ReportScreen(
                            file = destinationKey.removePrefix("report:"),
                            onBack = { reportPath = null },
                        )
                    }
                    destinationKey == "donation" -> {
                        DonationScreen(onBack = { donationOpen = false })
                    }
                    else -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(pv),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // MainContent serves both "main" and "detail:" keys. Its detailRoute
                            // comes from destinationKey rather than the live variable, so outgoing
                            // content keeps drawing its own page during the exit animation.
                            MainContent(
                                state = state,
                                exitOnDoubleBack = exitOnDoubleBack,
                                onExitOnDoubleBackChange = {
                                    exitOnDoubleBack = it
                                    context.getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
                                        .edit().putBoolean("exit_on_double_back", it).apply()
                                },
                                themeMode = themeMode,
                                vividness = vividness,
                                onThemeModeChange = onThemeModeChange,
                                onVividnessChange = onVividnessChange,
                                topRoute = topRoute,
                                detailRoute = destinationKey.removePrefix("detail:").takeIf {
                                    destinationKey.startsWith("detail:")
                                },
                                onDetailChange = { detailRoute = it },
                                onRetry = appScaffoldRetryRefFirst(viewModel),
                                onOpenReport = { reportPath = it },
                                onOpenDonation = { donationOpen = true },
                                onBackFromDetail = { detailRoute = null },
                                onLoadChargeHistory = appScaffoldHistoryRefFirst(viewModel),
                                onHomeDetailChange = { barHiddenByContent = it },
                            )
                        }
                    }
                }
            }
            // Bottom spacing is 8dp above a system bottom inset when there is one, or a fixed 28dp
            // when there is none. For example, a 24dp inset gives 32dp.
            if (showBottomBar) {
                val systemBottom = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()
                val bottomPadding = if (systemBottom > 0.dp) {
                    8.dp + systemBottom
                } else {
                    28.dp
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(
                            start = 28.dp,
                            end = 28.dp,
                            bottom = bottomPadding,
                        )
                        .graphicsLayer {
                            // Opacity follows the slide distance. At 47dp of the 94dp travel,
                            // alpha is 0.5, and coerceIn keeps it within 0 to 1.
                            translationY = barTranslation
                            alpha = 1f - (barTranslation / with(density) {
                                94.dp.toPx()
                            }).coerceIn(0f, 1f)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Choosing a tab closes donation and any detail, so the chosen top-level
                    // screen shows directly.
                    FloatingBottomBar(
                        tabs = TOP_LEVEL_TABS.map { (icon, label) ->
                            FloatingBarTab(icon = icon, label = label)
                        },
                        selectedIndex = tabIndexForRoute(topRoute),
                        onSelected = { index ->
                            donationOpen = false
                            topRoute = topRouteForTabIndex(index)
                            detailRoute = null
                        },
                    )
                }
            }
            // Drawn last in the Box, so the dialog sits above the content and the bar. The flag is
            // saved before hiding, so it does not show on the next launch.
            if (showWelcome) {
                WelcomeDialog {
                    preferences.edit().putBoolean(KEY_WELCOME_ACCEPTED, true).apply()
                    showWelcome = false
                }
            }
        }
    }
}

/**
 * The detail branch handles every AppState, not just Data, because a detail key can still be
 * composed while the state is changing. On the tab branch, only the home tab needs Data. Tools
 * gets an empty module list and rootReady false otherwise, and About and Settings do not read the
 * state.
 */
@Composable
private fun MainContent(
    state: AppState,
    exitOnDoubleBack: Boolean,
    onExitOnDoubleBackChange: (Boolean) -> Unit,
    themeMode: ThemeMode,
    vividness: ContentVividness,
    onThemeModeChange: (ThemeMode) -> Unit,
    onVividnessChange: (ContentVividness) -> Unit,
    topRoute: String,
    detailRoute: String?,
    onDetailChange: (String?) -> Unit,
    onRetry: () -> Unit,
    onOpenReport: (String) -> Unit,
    onOpenDonation: () -> Unit,
    onBackFromDetail: () -> Unit,
    onLoadChargeHistory: () -> Unit,
    onHomeDetailChange: (Boolean) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (detailRoute != null) {
            when (state) {
                is AppState.Data -> DetailScreen(
                    route = detailRoute,
                    state = state,
                    onOpenReport = onOpenReport,
                    onBackFromDetail = onBackFromDetail,
                    onLoadChargeHistory = onLoadChargeHistory,
                )
                is AppState.Loading -> StartupScreen()
                is AppState.NoRoot -> NoRootScreen(onRetry)
            }
        } else {
            // For example, tools (1) to about (3) gives direction 1, so the new tab enters from
            // the right; about to home gives -1, so it enters from the left. Equal indices count
            // as forward.
            AnimatedContent(
                targetState = topRoute,
                transitionSpec = {
                    val direction = if (tabIndexForRoute(targetState) >= tabIndexForRoute(initialState)) 1 else -1
                    (slideInHorizontally(tween(260)) { it * direction } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(260)) { -it * direction } + fadeOut(tween(160)))
                },
                label = "top-nav",
            ) { route ->
                when (route) {
                    HOME_ROUTE -> when (state) {
                        is AppState.Data -> HomeScreen(state, onHomeDetailChange)
                        is AppState.Loading -> StartupScreen()
                        is AppState.NoRoot -> NoRootScreen(onRetry)
                    }
                    ABOUT_ROUTE -> AboutScreen(onOpenDonation = onOpenDonation)
                    TOOLS_ROUTE -> ToolsScreen(
                        installedModules = (state as? AppState.Data)?.installedModules.orEmpty(),
                        rootReady = state is AppState.Data,
                        onOpenModule = onDetailChange,
                    )
                    SETTINGS_ROUTE -> SettingsScreen(
                        exitOnDoubleBack = exitOnDoubleBack,
                        onExitOnDoubleBackChange = onExitOnDoubleBackChange,
                        themeMode = themeMode,
                        onThemeModeChange = onThemeModeChange,
                        vividness = vividness,
                        onVividnessChange = onVividnessChange,
                    )
                }
            }
        }
    }
}

/**
 * Works in stages: fixed routes that skip the install check, then the install check, then module
 * web views, then a generic page with a header and a body chosen by route.
 */
@Composable
private fun DetailScreen(
    route: String,
    state: AppState.Data,
    onOpenReport: (String) -> Unit,
    onBackFromDetail: () -> Unit,
    onLoadChargeHistory: () -> Unit,
) {
    // Keyed on route and launched before the install check, so the history load starts each time
    // this route is shown.
    LaunchedEffect(route) {
        if (route == "hyperos_charge_optimization") {
            onLoadChargeHistory()
        }
    }
    // Each of these routes returns before ModuleRegistry is consulted, so they show whatever
    // modules are installed.
    when (route) {
        SYSTEM_TOOLS_ROUTE -> {
            SystemToolsScreen(onBack = onBackFromDetail)
            return
        }

        PRIVACY_BLOCK_ROUTE -> {
            PrivacyRulesScreen(onBack = onBackFromDetail)
            return
        }

        SLEEP_TOOLS_ROUTE -> {
            SleepToolsScreen(onBack = onBackFromDetail)
            return
        }

        THREAD_OVERLAY_ROUTE -> {
            ThreadOverlayScreen(onBack = onBackFromDetail)
            return
        }

        THREAD_PIN_ROUTE -> {
            ThreadPinScreen(onBack = onBackFromDetail)
            return
        }

        THREAD_RECORD_ROUTE -> {
            ThreadRecorderScreen(onBack = onBackFromDetail)
            return
        }

        POWER_STATS_ROUTE -> {
            PowerStatsScreen(onBack = onBackFromDetail)
            return
        }
    }
    // 模块未安装时退回工具列表
    if (!isInstalledToolRoute(route, state.installedModules)) {
        // The tools list is shown in place of the missing module. Picking any entry there ignores
        // the chosen route and just closes the detail.
        ToolsScreen(
            installedModules = state.installedModules,
            rootReady = true,
            onOpenModule = { onBackFromDetail() },
        )
        return
    }
    // These routes open a web view rooted at a fixed directory under /data/adb/modules instead of
    // a native screen.
    when (route) {
        "sched_optimizer" -> {
            SocWebViewScreen(onBack = onBackFromDetail)
            return
        }
        "hyperos_charge_optimization" -> {
            ModuleWebViewScreen(moduleDir = "/data/adb/modules/hyperos_charge_optimization", onBack = onBackFromDetail)
            return
        }
        "xiaomi_fan_control" -> {
            ModuleWebViewScreen(moduleDir = "/data/adb/modules/xiaomi_fan_control", onBack = onBackFromDetail)
            return
        }
    }
    // The header shows the registry name, or an empty title if the route has no entry. An
    // installed route not listed in the body below gets the header over an empty area.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBackFromDetail, content = ComposableSingletonsAppScaffold.backIcon)
            Text(
                ModuleRegistry.entryOf(route)?.name.orEmpty(),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            when (route) {
                "wifi_switcher" -> WifiScreen(state.wifi)
                "fps_recorder" -> FpsRecScreen(state.fps) { onOpenReport(it.file) }
                "xiaomi_fan_control" -> FanScreen(state.fan)
                "brightness_floor" -> BrightnessScreen(state.brightness)
                "hyperos_charge_optimization" -> ChargeScreen(state.charge)
            }
        }
    }
}

@Composable
private fun StartupScreen() {
    val transition = rememberInfiniteTransition(label = "startup-icon")
    // The scale swings between 0.97 and 1.03 over 1200 ms and reverses, pulsing for as long as the
    // splash is composed.
    val scale = transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "startup-icon-scale",
    )
    // The background is white regardless of ThemeMode.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_launcher),
            contentDescription = null,
            modifier = Modifier
                .size(136.dp)
                .scale(scale.value),
        )
    }
}

/**
 * Shown for the NoRoot state; the button runs onRetry, which AppScaffold takes from
 * appScaffoldRetryRefFirst.
 */
@Composable
private fun NoRootScreen(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Lock, null, Modifier.size(40.dp), tint = textSub)
        Spacer(Modifier.height(12.dp))
        Text(
            "未授予 Root 权限",
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "请在 Magisk / KernelSU 的授权管理中允许本应用，然后重试",
            color = textSub,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onRetry, content = ComposableSingletonsAppScaffold.reauthorizeButtonContent)
    }
}

/**
 * Walks the baseContext chain of ContextWrapper until it finds an Activity. tailrec turns this
 * into a loop, and a context outside that chain yields null, which callers handle with ?.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
