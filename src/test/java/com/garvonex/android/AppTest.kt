package com.garvonex.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.runner.RunWith

/** Base of the job tests: the launcher Activity on the backend stand-in (reset for every test). */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty() }

    fun waitDescription(description: String, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    /** Signs in through the sign-in screen and waits for Home. */
    fun signIn(account: String, password: String = "123456") {
        waitText("登录")
        type("账号", account)
        type("密码", password)
        click("登录")
        waitText("我的相册")
    }

    /** Creates an album on Home with the range picker (the 10th to the 12th) and waits for its card. */
    fun createAlbum(name: String) {
        waitText("创建相册") // Home's first page may still be loading
        click("创建相册")
        type("相册名称（必填）", name)
        click("选择拍摄开始结束日期")
        click("10")
        click("12")
        click("确认")
        click("创建")
        waitDescription("更多")
        waitText(name)
    }

    /** Logs out from the Mine tab and waits for the sign-in screen. */
    fun signOut() {
        click("我的")
        waitText("退出登录")
        click("退出登录")
        waitText("密码")
    }
}
