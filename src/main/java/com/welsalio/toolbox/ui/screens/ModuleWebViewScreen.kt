package com.welsalio.toolbox.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.welsalio.toolbox.data.ModuleRegistry
import com.welsalio.toolbox.ui.components.AppPickerDialog
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

/** 模块 WebUI 的虚拟站点：此 host 下的请求都由 [ModuleAssetLoader] 从 webroot 应答。 */
internal const val WEBUI_HOST = "mui.kernelsu.org"

/**
 * 模块 WebUI：WebView 显示 <moduleDir>/webroot，页面经 `ksu`（[KsuBridge]）调用 root 命令。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ModuleWebViewScreen(moduleDir: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var pickerOpen by remember { mutableStateOf(false) }
    val webView = remember(moduleDir) { WebView(context) }
    val bridge = remember(webView) { KsuBridge(context, webView) { pickerOpen = true } }
    DisposableEffect(moduleDir) {
        val loader = ModuleAssetLoader(moduleDir)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.url.host != WEBUI_HOST) return null
                val rel = request.url.path.orEmpty().removePrefix("/")
                val bytes = loader.read(rel)
                    ?: return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null)
                return WebResourceResponse(loader.mimeOf(rel), "UTF-8", bytes.inputStream())
            }
        }
        webView.addJavascriptInterface(bridge, "ksu")
        webView.loadUrl("https://$WEBUI_HOST/index.html")
        onDispose {
            bridge.close()
            webView.destroy()
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Rounded.KeyboardArrowLeft, contentDescription = "返回")
            }
            Text(
                ModuleRegistry.entryOf(moduleDir.substringAfterLast('/'))?.name.orEmpty(),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxWidth().weight(1f))
    }
    // 选中的应用交给页面的 window.onAppPicked(packageName, appName)（页面未定义时忽略）。
    if (pickerOpen) {
        AppPickerDialog(
            onDismiss = { pickerOpen = false },
            onPick = { packageName, appName ->
                pickerOpen = false
                webView.evaluateJavascript(
                    "window.onAppPicked && window.onAppPicked(" +
                        "${JSONObject.quote(packageName)},${JSONObject.quote(appName)})",
                    null,
                )
            },
        )
    }
}
