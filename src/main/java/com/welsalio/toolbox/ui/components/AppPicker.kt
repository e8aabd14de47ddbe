/*
 * Shows a searchable dialog of installed apps and hands the tapped app's package name and label to
 * a caller-supplied callback. Loading runs off the main thread. It first merges three
 * PackageManager queries, and only if they return nothing does it fall back to the root shell
 * package listing, looking up labels afterwards. Both paths pass through normalizeInstalledApps,
 * which drops blank names, keeps one entry per package and sorts by label. Each row then looks up
 * its own ApplicationInfo to draw an icon, or a generic one when that fails.
 */
package com.welsalio.toolbox.ui.components

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import com.welsalio.toolbox.ui.theme.line
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/** 选应用弹窗：点一行即把（包名, 应用名）交给 onPick（各页也写作 onPicked / onAdd）。 */
@Composable
fun AppPickerDialog(
    onDismiss: () -> Unit,
    onPick: ((packageName: String, appName: String) -> Unit)? = null,
    onPicked: ((packageName: String, appName: String) -> Unit)? = null,
    onAdd: ((packageName: String, appName: String) -> Unit)? = null,
) {
    // onPick takes precedence over onPicked, and onPicked over onAdd; if none is given, tapping a
    // row does nothing, and the dialog never closes itself on a pick.
    val onSelect = onPick ?: onPicked ?: onAdd
    val context = LocalContext.current
    val packageManager = context.packageManager
    // The search text is saved across recreation, but the app list below uses plain remember, so
    // it is reloaded after a configuration change.
    var filterText by rememberSaveable { mutableStateOf("") }
    // null while the list is still loading
    var apps by remember { mutableStateOf<List<InstalledApp>?>(null) }

    // Keyed on packageManager, so the load runs once per instance; the PackageManager and
    // root-shell work happens on Dispatchers.IO and is cancelled if the dialog leaves composition.
    LaunchedEffect(packageManager) {
        apps = withContext(Dispatchers.IO) { loadInstalledApps(packageManager) }
    }

    // While loading, allApps and filtered are both empty, so the when below must test apps == null
    // first to show the loading text rather than a no-results message.
    val allApps = apps ?: emptyList()
    // Matching is case-insensitive against label or package name, e.g. "set" matches both
    // "Settings" and "com.android.settings"; a whitespace-only query counts as blank and shows
    // everything.
    val filtered = remember(allApps, filterText) {
        if (filterText.isBlank()) allApps
        else allApps.filter {
            it.label.contains(filterText, ignoreCase = true) ||
                it.packageName.contains(filterText, ignoreCase = true)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "取消")
            }
        },
        title = { Text(text = "选择应用") },
        text = {
            Column {
                OutlinedTextField(
                    value = filterText,
                    onValueChange = { filterText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = "搜索名称 / 包名") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))

                when {
                    apps == null -> {
                        Text(
                            text = "正在加载应用列表…",
                            color = textSub,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 16.dp)
                        )
                    }
                    // An empty full list means both loaders came back empty, which is reported
                    // differently from a filter with no hits.
                    filtered.isEmpty() -> {
                        Text(
                            text = if (allApps.isEmpty()) "未读取到应用列表，请确认 Root 已授权" else "未找到匹配的应用",
                            color = textSub,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 16.dp)
                        )
                    }
                    else -> {
                        // The list gets a fixed height so it scrolls inside the dialog instead of
                        // sizing itself to all of its rows.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().height(360.dp)
                        ) {
                            // Package names serve as item keys; they are unique because
                            // normalizeInstalledApps removes duplicates, and LazyColumn rejects
                            // repeated keys.
                            items(filtered, key = { it.packageName }) { app ->
                                AppRow(
                                    app = app,
                                    packageManager = packageManager,
                                    onClick = { onSelect?.invoke(app.packageName, app.label) }
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun AppRow(
    app: InstalledApp,
    packageManager: PackageManager,
    onClick: () -> Unit
) {
    // Cached per package name; if the lookup throws, for example because the package is gone,
    // appInfo is null and AppIcon shows the fallback icon.
    val appInfo = remember(app.packageName) {
        runCatching {
            packageManager.getApplicationInfo(app.packageName, PackageManager.MATCH_ALL)
        }.getOrNull()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // App icon, falling back to a generic Android icon
        AppIcon(appInfo = appInfo, packageManager = packageManager)

        Spacer(modifier = Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = app.packageName,
                color = textSub,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun AppIcon(appInfo: ApplicationInfo?, packageManager: PackageManager) {
    // The drawable is rasterised to a fixed 96×96 bitmap once per appInfo; a null appInfo or any
    // failure while loading or converting leaves iconBitmap null.
    val iconBitmap = remember(appInfo) {
        appInfo?.let {
            runCatching {
                it.loadIcon(packageManager).toBitmap(96, 96).asImageBitmap()
            }.getOrNull()
        }
    }

    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(line),
        contentAlignment = Alignment.Center
    ) {
        if (iconBitmap != null) {
            Image(
                bitmap = iconBitmap,
                contentDescription = null,
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp))
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.Android,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primary
            )
        }
    }
}

/**
 * The PackageManager result wins whenever it is non-empty; the root listing is only consulted when
 * all three queries yield nothing, and a shell error returns an empty list, which the dialog
 * reports as a possible Root authorisation problem.
 */
suspend fun loadInstalledApps(pm: PackageManager): List<InstalledApp> {
    val fromPackageManager = loadPackageManagerApps(pm)
    if (fromPackageManager.isNotEmpty()) return fromPackageManager

    val result = RootExecutor.execute("cmd package list packages", 10_000L)
    return when (result) {
        is SuResult.Ok -> normalizeInstalledApps(
            parsePackageList(result.stdout)
                .map { packageName ->
                    val appInfo = runCatching {
                        pm.getApplicationInfo(packageName, PackageManager.MATCH_ALL)
                    }.getOrNull()
                    // The label falls back to the package name in three cases: there is no
                    // ApplicationInfo, loadLabel throws, or the label is blank. For example, an
                    // unresolvable "com.example.foo" is listed under "com.example.foo".
                    val label = (appInfo?.let { info ->
                        runCatching { info.loadLabel(pm).toString() }.getOrDefault(packageName)
                    } ?: packageName).ifBlank { packageName }
                    InstalledApp(label = label, packageName = packageName)
                }
        )
        is SuResult.Err -> emptyList()
    }
}

/**
 * Each query is wrapped separately so one failure does not discard the others' results. An app can
 * appear up to three times here; normalizeInstalledApps keeps the first occurrence, so entries
 * from getInstalledApplications take precedence.
 */
fun loadPackageManagerApps(pm: PackageManager): List<InstalledApp> {
    val apps = mutableListOf<ApplicationInfo>()
    runCatching {
        apps += pm.getInstalledApplications(PackageManager.MATCH_ALL)
            .filterNotNull()
    }
    runCatching {
        apps += pm.getInstalledPackages(PackageManager.MATCH_ALL)
            .mapNotNull { it.applicationInfo }
    }
    runCatching {
        val launcherIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
            .mapNotNull { it.activityInfo?.applicationInfo }
            .let(apps::addAll)
    }

    // A label that throws or is blank is replaced by the package name, the same rule used in the
    // root fallback.
    return normalizeInstalledApps(
        apps
            .map { appInfo ->
                InstalledApp(
                    label = runCatching { appInfo.loadLabel(pm).toString() }
                        .getOrDefault(appInfo.packageName)
                        .ifBlank { appInfo.packageName },
                    packageName = appInfo.packageName
                )
            }
    )
}

/**
 * The whole string must match: a letter followed by at least one letter, digit, underscore or dot,
 * so single-character names and anything containing '/' or '=' are rejected.
 */
private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_.]+")

/**
 * Null entries and blank package names are dropped before deduplication. Sorting ignores case, so
 * "alarm" sorts before "Browser"; the sort is stable, so labels that differ only in case keep
 * their incoming order.
 */
fun normalizeInstalledApps(apps: Iterable<InstalledApp?>): List<InstalledApp> {
    return apps.asSequence()
        .filterNotNull()
        .filter { it.packageName.isNotBlank() }
        .distinctBy { it.packageName }
        .sortedWith { left, right ->
            String.CASE_INSENSITIVE_ORDER.compare(left.label, right.label)
        }
        .toList()
}

/**
 * Each line is trimmed, kept only if it starts with "package:", stripped of that prefix and
 * checked against PACKAGE_NAME. For example, " package:com.android.settings " yields
 * "com.android.settings", while a bare "package:" leaves an empty string that fails the match.
 * Repeated names are kept only once.
 */
fun parsePackageList(output: String): List<String> =
    output.lineSequence()
        .map(String::trim)
        .mapNotNull { line ->
            line.takeIf { it.startsWith("package:") }
                ?.removePrefix("package:")
                ?.takeIf(PACKAGE_NAME::matches)
        }
        .distinct()
        .toList()
