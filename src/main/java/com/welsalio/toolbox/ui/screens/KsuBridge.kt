package com.welsalio.toolbox.ui.screens

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.welsalio.toolbox.root.RootExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS bridge injected into the WebUI WebView.
 *
 * Exposed methods:
 *   - `exec(command, options?, callbackName)` — run a shell command via root
 *   - `getCpuTopology(callbackName)` — read cpufreq policy topology in one call
 *   - `openAppPicker()` — open the native app picker
 *   - `toast(msg)`           → Android Toast
 *
 * Implementation notes:
 *   - Results are delivered by evaluating `window[callbackName](...)` via
 *     `evaluateJavascript`.  All work inside the `@JavascriptInterface` methods is
 *     dispatched to a coroutine scope on the main dispatcher; root commands suspend
 *     instead of blocking the UI thread.
 */
class KsuBridge(
    private val context: Context,
    val webView: WebView,
    private val onOpenAppPicker: () -> Unit = {},
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Runs a shell command as root and reports the result to JS.
     *
     * @param command    shell command (evaluated by su on the rooted device)
     * @param options    optional JSON-serialized options string; currently ignored
     * @param callbackName string identifier for the JS callback to invoke
     */
    @JavascriptInterface
    fun exec(command: String, options: String?, callbackName: String) {
        // Reject callback names that don't match CALLBACK_NAME.
        if (!CALLBACK_NAME.matches(callbackName)) return

        // Options are only parsed; they are not passed to RootExecutor, which
        // accepts a single command string.
        if (!options.isNullOrBlank()) runCatching { JSONObject(options) }

        scope.launch {
            val result = RootExecutor.execute(command, 12_000L)
            val (exitCode, stdout, stderr) = when (result) {
                is com.welsalio.toolbox.root.SuResult.Ok -> Triple(0, result.stdout, "")
                is com.welsalio.toolbox.root.SuResult.Err -> {
                    val code = result.exitCode ?: -1
                    Triple(code, "", result.message)
                }
            }
            // Callback shape:
            //   window[callbackName](errno, stdout, stderr)
            val js = "window[${JSONObject.quote(callbackName)}]" +
                     "($exitCode," +
                     "${JSONObject.quote(stdout)}," +
                     "${JSONObject.quote(stderr)})"
            webView.evaluateJavascript(js, null)
        }
    }

    @JavascriptInterface
    fun getCpuTopology(callbackName: String) {
        if (!CALLBACK_NAME.matches(callbackName)) return
        scope.launch {
            val result = RootExecutor.execute(
                "for p in /sys/devices/system/cpu/cpufreq/policy*; do [ -d \"\$p\" ] || continue; " +
                    "printf '%s\t%s\t%s\t%s\n' " +
                    "\"\$(basename \"\$p\")\" \"\$(cat \"\$p/affected_cpus\" 2>/dev/null)\" " +
                    "\"\$(cat \"\$p/cpuinfo_max_freq\" 2>/dev/null)\" " +
                    "\"\$(tr '\\n' ' ' < \"\$p/scaling_available_frequencies\" 2>/dev/null)\"; done"
            )
            val json = when (result) {
                is com.welsalio.toolbox.root.SuResult.Ok -> cpuTopologyJson(result.stdout)
                is com.welsalio.toolbox.root.SuResult.Err -> JSONObject()
                    .put("", false)
                    .put("error", result.message)
                    .toString()
            }
            val js = "window[${JSONObject.quote(callbackName)}](${JSONObject.quote(json)})"
            webView.evaluateJavascript(js, null)
        }
    }

    @JavascriptInterface
    fun openAppPicker() {
        // JavaScript calls arrive on a binder thread; the callback is run
        // through the bridge's main-thread scope.
        scope.launch { onOpenAppPicker() }
    }

    private fun cpuTopologyJson(output: String): String {
        val policies = JSONArray()
        output.lineSequence().forEach { line ->
            val fields = line.split(*charArrayOf(), limit = 4)
            if (fields.size != 4) return@forEach
            val policy = fields[0].trim()
            val affected = fields[1].trim()
            val maxFreq = fields[2].trim().toLongOrNull()
            val frequencies = fields[3].trim()
            val validPolicy = policy.matches(Regex("policy[0-9]+"))
            val validCpus = affected.matches(Regex("[0-9]+([, -][0-9]+)*"))
            if (!validPolicy || !validCpus || maxFreq == null || maxFreq <= 0L) return@forEach
            policies.put(
                JSONObject()
                    .put("policy", policy)
                    .put("affected_cpus", affected)
                    .put("cpuinfo_max_freq", maxFreq)
                    .put("available_frequencies", frequencies)
            )
        }
        return JSONObject().put("", true).put("policies", policies).toString()
    }

    @JavascriptInterface
    fun toast(message: String) {
        scope.launch {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun close() {
        scope.cancel()
    }

    companion object {
        /** A valid JavaScript callback name: an identifier. */
        val CALLBACK_NAME = Regex("[A-Za-z_$][A-Za-z0-9_$]*")
    }
}
