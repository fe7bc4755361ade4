package com.garvonex.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.garvonex.android.di.ServiceLocator
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the app starts, signs in and reaches Home; the session outlives the Activity. */
class SignInTest : AppTest() {
    @Test
    fun signsInStaysSignedInAndRemembersTheAccount() {
        waitText("登录")
        type("账号", "alice")
        type("密码", "654321")
        click("登录")
        waitText("账号或密码错误")
        type("密码", "123456")
        click("登录")
        waitText("我的相册")

        // A cold start: the app's objects rebuilt from what was stored, then a new launcher Activity.
        val app = rule.activity.application
        rule.activity.finish()
        ServiceLocator.init(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("我的相册")
            assertTrue(rule.onAllNodesWithText("密码").fetchSemanticsNodes().isEmpty())
            signOut()
            rule.onNodeWithText("账号").assert(hasText("alice"))
        }
    }
}
