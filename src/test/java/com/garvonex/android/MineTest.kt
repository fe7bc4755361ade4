package com.garvonex.android

import com.garvonex.android.di.ServiceLocator
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job: Mine - counts reload when the tab is shown again; edit the profile, refuse a short password, log out. */
class MineTest : AppTest() {
    @Test
    fun editsNicknameRefusesShortPasswordAndLogsOut() {
        signIn("alice")
        click("我的")
        waitText("小爱")
        waitText("相册 0")
        // the kept tab reloads its counts when shown again
        click("首页")
        createAlbum("旅行")
        click("我的")
        waitText("相册 1")
        click("修改资料")
        type("新昵称", "爱丽丝")
        click("保存")
        waitText("爱丽丝")

        click("修改资料")
        type("新密码（留空不改）", "abc")
        click("保存")
        waitText("密码至少 4 位")

        signOut()
        assertFalse(ServiceLocator.repository.isLoggedIn())
        // the refused password was never sent: the old one still works
        signIn("alice", "123456")
    }
}
