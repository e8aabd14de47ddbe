package com.welsalio.toolbox.testing

import com.welsalio.toolbox.root.RootExecutor
import java.io.File

/** The device folder that stubs/su maps /data, /sys, /dev and /storage into (surefire's TOOLBOX_DEVICE). */
object TestDevice {
    val root: File = File(System.getenv("TOOLBOX_DEVICE") ?: "target/device")

    /** Empties the device folder, so each test starts from a device that holds nothing. */
    fun reset(): TestDevice {
        // A new device makes RootExecutor's prefetch pool and 30 s exists cache stale.
        RootExecutor.clearPrefetch()
        RootExecutor::class.java.getDeclaredField("existsCache").apply { isAccessible = true }
            .let { (it.get(RootExecutor) as MutableMap<*, *>).clear() }
        root.deleteRecursively()
        root.mkdirs()
        return this
    }

    /** Writes [text] at the device path [path] (e.g. "/data/adb/modules/x/module.prop"). */
    fun put(path: String, text: String): TestDevice {
        val f = file(path)
        f.parentFile?.mkdirs()
        f.writeText(text)
        return this
    }

    /** Copies the sample device's file at [path] (stubs/device) to the same path here. */
    fun sample(path: String): TestDevice {
        File("stubs/device", path.removePrefix("/")).copyTo(file(path))
        return this
    }

    fun file(path: String): File = File(root, path.removePrefix("/"))

    fun denyRoot() = put("/.root_denied", "")
}
