/*
 * Exercises RootExecutor's su calls on a device holding one module.prop. The tests cover batch
 * reads and existence checks, write-then-read round trips of awkward text, the exit code of a
 * failing command and the root probe.
 */
package com.welsalio.toolbox.root

import com.welsalio.toolbox.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootExecutorTest {
    @Before fun device() {
        TestDevice.reset().put("/data/adb/modules/m/module.prop", "id=m\nversion=1.2")
    }

    @Test fun readFilesGivesPresentMissingAndDirectoryPaths() = runBlocking {
        val prop = "/data/adb/modules/m/module.prop"
        // An existing directory reads as empty text, while a missing file or directory reads as
        // null.
        val r = RootExecutor.readFiles(listOf("/data/none.conf", prop, "/data/adb/modules/m/", "/data/gone/"))
        assertEquals("id=m\nversion=1.2", r[prop])
        assertNull(r["/data/none.conf"])
        assertEquals("", r["/data/adb/modules/m/"])
        assertNull(r["/data/gone/"])
        assertEquals(setOf(prop), RootExecutor.fileExistsBatch(listOf(prop, "/data/none.conf")))
    }

    @Test fun writtenTextReadsBackWithQuotesAndNewlines() = runBlocking {
        // Single and double quotes, a newline and an unexpanded $HOME must pass through the shell
        // unchanged, even with a quote in the path.
        val text = "a='1' \"b\"\nline two \$HOME"
        assertTrue(RootExecutor.writeFile("/data/it's.conf", text) is SuResult.Ok)
        assertEquals(SuResult.Ok(text), RootExecutor.readFile("/data/it's.conf"))
        assertEquals(text, TestDevice.file("/data/it's.conf").readText())
    }

    @Test fun failingCommandGivesErrWithExitCode() = runBlocking {
        // The command's output is carried into the error message along with exit code 7.
        val r = RootExecutor.execute("echo nope; exit 7")
        assertEquals(7, (r as SuResult.Err).exitCode)
        assertTrue(r.message.contains("nope"))
    }

    @Test fun probeRootFollowsTheDevice() = runBlocking {
        assertEquals(RootState.Authorized, RootExecutor.probeRoot())
        // The marker file written by denyRoot makes su refuse.
        TestDevice.denyRoot()
        assertEquals(RootState.Denied, RootExecutor.probeRoot())
    }
}
