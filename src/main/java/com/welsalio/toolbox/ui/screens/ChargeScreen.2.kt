package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.data.source.ChargeSource
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.Success
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

@Composable
private fun ChargeMetricRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Label and value both take weight 1f, so each row splits its width evenly.
        Text(
            text = label,
            fontSize = 13.sp,
            color = textSub,
            modifier = Modifier.weight(1f),
        )
        // Tabular figures ("tnum") give every digit the same width, so numbers line up across
        // rows.
        Text(
            text = value,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = TextStyle(fontFeatureSettings = "tnum"),
            modifier = Modifier.weight(1f),
        )
    }
}

/** 夜间充电限流卡片 */
@Composable
private fun NightChargeCard() {
    // Starts as Loading, so the first frame shows the loading label until the first read
    // completes.
    val configState = remember { mutableStateOf<ModuleState<NightChargeConfig>>(ModuleState.Loading) }
    val enabled = remember { mutableStateOf(false) }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val limitText = remember { mutableStateOf("") }
    val limitEnabled = remember { mutableStateOf(false) }
    // Null until the first init, force-enable or write finishes.
    val lastResult = remember { mutableStateOf<Result<String>?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    // Tied to this composition, so a write still running is cancelled if the card leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // Reloads the stored config whenever reloadKey changes
    LaunchedEffect(reloadKey.value) {
        val s = ChargeSource.readNightConfig()
        configState.value = s
        // Only a Ready result overwrites the editable fields. Loading, Missing and NotSupported
        // leave earlier edits in place.
        if (s is ModuleState.Ready) {
            enabled.value = s.data.enabled
            start.value = s.data.start
            end.value = s.data.end
            // The limit is kept as text so the field can hold partial or invalid input while it is
            // being typed.
            limitText.value = s.data.limitMa.toString()
        }
    }

    ToolCard(title = "\u591c\u95f4\u5145\u7535\u9650\u6d41") {
        when (val s = configState.value) {
            ModuleState.Loading -> ToolInfoLabel("\u8bfb\u53d6\u4e2d\u2026")
            ModuleState.Missing -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ToolInfoLabel(
                    "\u672a\u521d\u59cb\u5316\uff1a\u9700\u5148\u6d4b\u91cf user \u6a21\u5f0f\u7684\u5185\u6838\u8282\u70b9\uff087 \u4e2a\uff0c\u542b\u5fc5\u586b\u7684 limit\uff09\uff0c\u628a\u5b9e\u6d4b\u521d\u6b65\u542f\u7528\u548c\u9608\u503c\u5199\u5165\u914d\u7f6e\u6587\u4ef6\u3002",
                )
                ToolButton(
                    label = "\u521d\u59cb\u5316\u5e76\u5b9e\u6d4b\u7b2c\u4e00\u6b65\u63a7\u5236\uff08same reading\uff09",
                    onClick = {
                        scope.launch {
                            // The result is stored before the reload, so a failure stays visible
                            // after the config is re-read.
                            lastResult.value = ChargeSource.initNightConfig()
                            reloadKey.value += 1
                        }
                    },
                    primary = true,
                )
            }
            ModuleState.NotSupported -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ToolInfoLabel(
                    "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\uff1a\u8be5\u5185\u6838\u672a\u66b4\u9732 user \u6a21\u5f0f\u7684\u9608\u503c\u8282\u70b9\uff0c\u6216\u4e0d\u662f MTK \u5e73\u53f0\u3002\u52cf\u538b\u4f9d\u8d56\u9608\u503c\u8282\u70b9\uff0c\u624b\u673a\u786c\u4ef6\u5224\u5b9a\uff0c\u4e0d\u4f9b\u5f3a\u884c\u6fc0\u6d3b\u3002",
                )
                ToolButton(
                    label = "\u5f3a\u5236\u542f\u7528\uff08\u53ef\u80fd\u4e0d\u751f\u6548\u3002\u5e9f\u7eb8\uff0c\u53ea\u8ba9\u5b83\u8ddf\u968f\u7528\u6237\u73b0\u5b9e\u7684\u3001\u5199\u5f97\u8fdb\u53bb\u7684\u5185\u6838\u8282\u70b9\u6765\u65crc \u7ba1\u7406\uff0c\u4e0d\u540c\u5c4f\u888b/固化 systemless \u4f1a\u88ab\u4e24\u811a\u7701\u7565\uff1brc \u81ea\u7ba1\u7684\u5386\u53f2\u8282\u70b9\u5ffd\u7565\u5e26 . ./ \u7684\u4f5c\u6d3b\uff0c\u6a21\u5757\u5728\u6ca1\u624b\u52a8\u62c9\u81ea\u542f\u4f5c\u4e3a\u65f6\u81ea\u52a8\u52cf\u538b\u672c\u6765\u5c31\u4e0d\u4f1a\u6fc0\u6d3b\u3002systemless \u8bb0\u5f97\u57fa\u4e8e\u81ea\u5df1\u8bbe\u5907\u91cd\u65b0\u8bd5\u3002\uff09",
                    onClick = {
                        scope.launch {
                            lastResult.value = ChargeSource.forceEnableNightConfig()
                            reloadKey.value += 1
                        }
                    },
                )
            }
            is ModuleState.Ready -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SystemlessBadge(s.data)
                val isMiRc = s.data.isMiRcTriggered
                val allSymlinkMiRc = s.data.allStartupLinksAreMiRc
                // The banner appears only when isMiRcTriggered is set. Whether init_aging gating
                // is present is passed in so the banner can reflect it.
                if (isMiRc) {
                    MiRcWarningBanner(
                        allLinksAreMiRc = allSymlinkMiRc,
                        hasSafeGate = s.data.initAgingSafeGating != null,
                    )
                }
                val safe = s.data.initAgingSafeGating
                // The gating note is shown only when initAgingSafeGating is non-null.
                if (safe != null) {
                    Text(
                        text = "init_aging \u5df2\u5b89\u5168\u7f6e\u7a7a\uff08\u539f\u5747\u503c ${formatNum(safe.sum, 4)}\uff0c\u590d\u4f4d=\u5386\u53f2\u56fa\u4ef6\u552f\u4e00\u503c\u3002rc/App \u4ecd\u5199\u4e00\u6b21\u65e0\u5bb3\u9000\u51fa\uff0c\u4fbf\u4e8e\u88c5\u5378\u6458\u9664\u53d8\u58f3\u6062\u590d\u3002\u7a7a\u8282\u70b9\u524d/\u540eOAT/dex2oat \u5b9e\u6d4b\uff09",
                        fontSize = 11.sp,
                        color = Success,
                    )
                }
                DependencyStatus(s.data.platform, s.data.thermal, showMethod = false)

                Toggle(
                    label = "\u5b9e\u9a8c\u6027\uff1a\u542f\u7528\u6b63\u5f0f\u9608\u503c\u63a7\u5236\uff08NightCharge\uff0c\u6309\u65f6\u6bb5\u5207\u53d6\u9608\u503c\uff09",
                    checked = enabled.value,
                    onCheckedChange = {
                        enabled.value = it
                        bump(reloadKey)
                    },
                )

                // Time range, limit and write controls appear only while the toggle is on.
                if (enabled.value) {
                    ToolInfoLabel(
                        "user \u6a21\u5f0f\u4f18\u5148\u4f7f\u7528\u6b63\u5f0f NightCharge \u8282\u70b9\uff0c\u5e76\u6309\u65f6\u6bb5\u5306\u914d\u9608\u503c\u3002\u672c\u529f\u80fd\u6beb\u65e0\u5b9e\u9645\u6548\u679c\uff0c\u4ec5\u4f5c\u4e2a\u4eba User \u6a21\u5f0f\u6027\u80fd\u9a8c\u8bc1\uff0c\u4e0d\u63a8\u8350\u6254\u9650\u51b2\u58f0\u3002",
                    )
                    TimeRange(
                        start = start.value,
                        end = end.value,
                        onStartChange = {
                            start.value = it
                            bump(reloadKey)
                        },
                        onEndChange = {
                            end.value = it
                            bump(reloadKey)
                        },
                        footer = "\u7559\u7a7a\u5219\u4f7f\u7528\u9ed8\u8ba4\u65f6\u6bb5\uff1b\u914d\u7f6e\u5199\u76db\u8207\u7cfb\u7edf\u542f\u7528\u6b63\u5f0f limit \u8282\u70b9\u503c\u7ed3\u6784\u4e0d\u540c\uff0c\u65e5\u5fd7\u67e5\u5f97\u5230\u65f6\u6bb5\u5199\u5165\uff0c\u8282\u70b9\u4e0d\u4f1a\u5207\u6362\u3002",
                    )
                    Toggle(
                        label = "\u987a\u624b\u8bbe\u7f6e limit\uff08200~8000 \u6beb\u5b89\uff09",
                        checked = limitEnabled.value,
                        onCheckedChange = { limitEnabled.value = it },
                    )
                    // The limit field is composed only while limitEnabled is on. Its text stays in
                    // limitText either way.
                    if (limitEnabled.value) {
                        LimitField(
                            value = limitText.value,
                            onValueChange = { limitText.value = it },
                        )
                    }
                    ToolButton(
                        label = "\u5199\u5165\u914d\u7f6e\uff08\u542f\u7528 + \u65f6\u6bb5 + limit\uff09",
                        onClick = {
                            scope.launch {
                                // Hard-coded true, since this button is composed only while
                                // enabled.value is true. The limit text is sent even when its
                                // field is hidden, with limitEnabled passed beside it.
                                lastResult.value = ChargeSource.writeTimeConfig(
                                    enable = true, start = start.value, end = end.value,
                                    limitEnabled = limitEnabled.value, limitText = limitText.value,
                                )
                                bump(reloadKey)
                            }
                        },
                        primary = true,
                    )
                }

                // Only a failed result is shown. A success, or null before any action, renders
                // nothing, and the message stays until the next action replaces lastResult.
                lastResult.value
                    ?.takeIf { it.isFailure }
                    ?.exceptionOrNull()
                    ?.let { ToolInfoLabel("\u5199\u5165\u5931\u8d25\uff1a${it.message}", isError = true) }
            }
        }
    }
}
