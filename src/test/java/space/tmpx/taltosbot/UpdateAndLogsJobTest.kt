/*
 * Drives the whole app under Robolectric through one update-and-logs scenario, changing the stub
 * sidecar's reported version between steps. It first launches with a higher version code, so the
 * banner shows and Install fires a view intent. It then pairs, opens Settings and checks again,
 * first with an equal code and then with no code. Finally it opens the Logs screen to test
 * masking, the tag and error filters, Reset and Clear. The steps depend on their order: the failed
 * check's log line is the one that the Errors chip later hides.
 */
package space.tmpx.taltosbot

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.tmpx.taltosbot.ui.EventLogger
import space.tmpx.taltosbot.update.APK_URL

@RunWith(RobolectricTestRunner::class)
class UpdateAndLogsJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun updateBannerSettingsCheckAndTheLogsScreen() {
        TestApp().use { app ->
            app.sidecar.version = "0.1.7"
            // One above the running code makes the sidecar's build strictly newer by code alone,
            // so the banner should appear at launch.
            app.sidecar.versionCode = BuildEnv.VERSION_CODE + 1L
            app.launch()
            // A newer build at start: the banner's button opens the APK's URL.
            compose.waitForText("Update available: 0.1.7")
            compose.onNodeWithText("Install").performClick()
            // Robolectric records the started activity instead of opening it, so its action and
            // data can be checked here.
            val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(APK_URL, opened.dataString)

            // The same build (built earlier): Settings says up to date and the banner goes.
            app.pair(compose)
            compose.onNodeWithContentDescription("Connection: Connected. Open settings").performClick()
            // An equal code is not newer unless the build time is later; here the check is
            // expected to say Up to date and to remove the banner.
            app.sidecar.versionCode = BuildEnv.VERSION_CODE.toLong()
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            compose.waitForText("Up to date")
            compose.onNodeWithText("Update available: 0.1.7").assertDoesNotExist()
            // A sidecar without version_code fails, in Settings and in the log.
            app.sidecar.versionCode = null
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            compose.waitForText("Update check failed: Sidecar has no version_code")

            // Logs: newest first with tags and counts; the chips filter, Reset and Clear.
            EventLogger.log("Server: sent Bearer abc.123")
            // The rightward swipe exposes the Logs entry that is clicked next.
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNodeWithText("Logs").performClick()
            compose.waitForText("Server: sent Bearer ***")
            // The expected count is read from the logger itself, so error lines logged earlier in
            // this run keep the chip label exact.
            val errors = EventLogger.logs.value.count { it.isError }
            compose.onNodeWithText("Errors $errors").assertExists()
            // Tapping the Server tag chip hides that tag's lines, while lines with other tags,
            // such as the update failure, stay.
            compose.onNodeWithText("Server").performClick()
            compose.onNodeWithText("Server: sent Bearer ***").assertDoesNotExist()
            compose.onNodeWithText("Update check failed: Sidecar has no version_code").assertExists()
            // The Errors chip then hides the error line as well.
            compose.onNodeWithText("Errors $errors").performClick()
            compose.onNodeWithText("Update check failed: Sidecar has no version_code").assertDoesNotExist()
            compose.onNodeWithText("Reset").performClick()
            compose.waitForText("Server: sent Bearer ***")
            compose.onNodeWithText("Clear").performClick()
            // Clear empties the log; the counter reaching 0 of 0 confirms it, and the wait gives
            // up after 5 s.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("0 of 0 shown")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
