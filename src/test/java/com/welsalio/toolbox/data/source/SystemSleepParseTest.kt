/*
 * Checks two pure parsers: sleep config key=value text, and the three-section refresh-rate read
 * joined by __RATE_SEP__.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.SleepConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class SystemSleepParseTest {
    @Test fun sleepConfigTakesSpacedKeysSkipsCommentsAndDefaultsTheRest() {
        // The commented sleep_end and the non-numeric screen-off value fall back to 07:00 and 10;
        // the spaced key is trimmed, and other is ignored.
        val c = SleepToolsSource.parse("# sleep_end=01:00\nsleep_enable=1\nsleep_start = 23:30\nsleep_screen_off_min=x\nother=5\n")
        assertEquals(SleepConfig(enabled = true, start = "23:30", end = "07:00", screenOffMinutes = 10), c)
    }

    @Test fun currentRateIsMiuiThenPeakThenLowestSupported() {
        val rates = "supportedRefreshRates [60.000004, 120.00001, 90.0]"
        // Rates round to whole numbers and sort ascending; a null or 0 value falls through to the
        // next choice.
        assertEquals(listOf(60, 90, 120) to 90, SystemToolsSource.parseRefreshRead("$rates\n__RATE_SEP__\nnull\n__RATE_SEP__\n90"))
        assertEquals(listOf(60, 90, 120) to 60, SystemToolsSource.parseRefreshRead("$rates\n__RATE_SEP__\n0\n__RATE_SEP__\nnull"))
    }
}
