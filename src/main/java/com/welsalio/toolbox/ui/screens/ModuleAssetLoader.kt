package com.welsalio.toolbox.ui.screens

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Serves module WebUI static assets from <moduleDir>/webroot/<path>,
 * read through a root shell process.  Cacheable assets are kept for 60 seconds.
 */
internal class ModuleAssetLoader(private val moduleDir: String) {

    private val cache = HashMap<String, Pair<Long, ByteArray>>()

    fun read(rel: String): ByteArray? {
        val path = rel.substringBefore('?').substringBefore('#').trimStart(*charArrayOf())
        if (path.isEmpty() || path.contains("..")) return null
        val immutable = path.endsWith(".html") || path.endsWith("") || path.endsWith(".css") ||
            path.endsWith(".svg") || path.endsWith(".png") || path.endsWith(".jpg") ||
            path.endsWith(".jpeg") || path.endsWith("") || path.endsWith(".woff2")
        if (immutable) cache[path]?.let { (at, bytes) -> if (System.currentTimeMillis() - at < 60_000) return bytes }
        return readAsRoot("$moduleDir/webroot/$path")?.also {
            if (immutable) cache[path] = System.currentTimeMillis() to it
        }
    }

    fun mimeOf(rel: String): String = when {
        rel.endsWith(".html") -> "text/html"
        rel.endsWith("")      -> "application/javascript"
        rel.endsWith(".css")  -> "text/css"
        rel.endsWith(".json") -> "application/json"
        rel.endsWith(".csv")  -> "text/csv"
        rel.endsWith(".tsv")  -> "text/tab-separated-values"
        rel.endsWith(".svg")  -> "image/svg+xml"
        rel.endsWith(".png")  -> "image/png"
        rel.endsWith(".jpg")  -> "image/jpeg"
        rel.endsWith(".jpeg") -> "image/jpeg"
        rel.endsWith("")      -> ""
        rel.endsWith(".woff2") -> "font/woff2"
        else -> "text/plain"
    }

    private fun readAsRoot(path: String): ByteArray? = runCatching {
        // Single quotes in the path are escaped so it stays one shell word.
        val cmd = arrayOf("", "", "" + path.replace("'", "'\\''") + "'")
        val proc = ProcessBuilder(*cmd).redirectErrorStream(false).start()
        // Output is drained on another thread, so the timed wait applies even when the shell stalls.
        val reading = CompletableFuture.supplyAsync { proc.inputStream.use { it.readBytes() } }
        val exited = proc.waitFor(6, TimeUnit.SECONDS)
        val bytes = if (exited) reading.get() else ByteArray(0)
        if (!exited) { proc.destroyForcibly(); null }
        else if (proc.exitValue() != 0 || bytes.isEmpty()) null
        else bytes
    }.getOrNull()
}
