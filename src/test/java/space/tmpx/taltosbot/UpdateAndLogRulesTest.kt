/*
 * Pins two small rules with plain assertions: when another build counts as newer than the running
 * one, and how a log line is masked and given a tag.
 */
package space.tmpx.taltosbot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import space.tmpx.taltosbot.ui.EventLogger
import space.tmpx.taltosbot.update.isNewer

class UpdateAndLogRulesTest {
    @Test
    fun aBuildIsNewerByCodeOrByBuildTimeAtTheSameCode() {
        // The arguments are the other build's code and build time, then the running build's code
        // and build time; a higher code wins even when no time is given.
        assertTrue(isNewer(11, null, 10, 500))
        assertFalse(isNewer(9, 900, 10, 500))
        // At an equal code, only a strictly later time counts; an equal or missing time does not.
        assertTrue(isNewer(10, 600, 10, 500))
        assertFalse(isNewer(10, 500, 10, 500))
        assertFalse(isNewer(10, null, 10, 500))
    }

    @Test
    fun secretsAreMaskedAndTagsComeFromTheFirstWord() {
        assertEquals(
            "GET /x?key=*** and *** with Bearer ***",
            EventLogger.sanitize("GET /x?key=s3cret and AIzaSyA1234567890abcdefghij with Bearer tok.en-1"),
        )
        assertEquals("Threads", EventLogger.tagOf("Threads: loaded"))
        assertEquals("agent", EventLogger.tagOf("agent[garden] done"))
        // With nothing before the colon, the tag falls back to App.
        assertEquals("App", EventLogger.tagOf(": odd"))
    }
}
