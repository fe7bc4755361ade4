package com.garvonex.android

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import com.garvonex.android.update.ApkInstaller
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.Stubs

/** Job: About and the app update (check at start, download, installer, forced and no update). */
class UpdateTest : AppTest() {
    private fun absent(text: String, substring: Boolean = false) =
        assertTrue(rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty())

    @Test
    fun newerReleaseAtStartDownloadsAndStartsTheInstaller() {
        val app = rule.activity.application
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signIn("alice")
        Stubs.backend.release = Backend.Release("1.2.0")
        rule.activityRule.scenario.recreate() // a new start: the root checks once
        waitText("发现新版本 v1.2.0")
        waitText("稍后")
        click("立即更新")
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null value is kept
        // in started; the 15 s limit leaves time for the download.
        rule.waitUntil(15_000) { started = shadowOf(app).nextStartedActivity; started != null }
        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.garvonex.android.fileprovider", intent.data?.authority)
        assertArrayEquals(Stubs.backend.apkBytes, ApkInstaller.apkFile(app, "1.2.0").readBytes())
    }

    @Test
    fun aboutFindsNoUpdateForTheSameVersionAndAForcedOneWithoutDismiss() {
        signIn("alice")
        click("我的")
        waitText("关于")
        click("关于")
        waitText("当前版本 v1.0.0")
        click("检查更新")
        waitText("已是最新版本")
        absent("发现新版本", substring = true)

        Stubs.backend.release = Backend.Release("2.0.0", forceUpdate = true)
        click("检查更新")
        waitText("发现新版本 v2.0.0")
        absent("稍后")
    }
}
