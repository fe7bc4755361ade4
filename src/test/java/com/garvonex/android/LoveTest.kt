/*
 * UI tests of the love-river screen. The alice account creates a river and reads its number; bob
 * joins with it and sees the creator, then alice removes bob. A second test checks the
 * empty-number prompt and an unknown number.
 */
package com.garvonex.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** The love river: create, join by number, the creator removes a member; join errors. */
class LoveTest : AppTest() {
    /** The screen is a scrolling column taller than the test display. */
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun riverIsCreatedJoinedAndMemberRemoved() {
        signIn("alice")
        click("爱河")
        waitText("创建爱河")
        type("爱河名称", "银河")
        click("创建")
        waitText("爱河编号：", substring = true)
        // The number is read from the displayed text after its label.
        val number = rule.onNodeWithText("爱河编号：", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("爱河编号：")
        signOut()

        signIn("bob")
        click("爱河")
        waitText("加入爱河")
        type("爱河编号", number)
        scrollClick("加入")
        waitText("银河")
        waitText("小爱")
        signOut()

        signIn("alice")
        click("爱河")
        waitText("阿波")
        scrollClick("移除")
        // The row's remove button and the dialog's confirm button share the same text, so the
        // confirm is picked by having a dialog ancestor.
        rule.onNode(hasText("移除") and hasAnyAncestor(isDialog())).performClick()
        waitGone("阿波")
        rule.onNodeWithText("小爱").assertExists()
    }

    @Test
    fun joiningNeedsAnExistingNumber() {
        signIn("carol")
        click("爱河")
        waitText("加入爱河")
        scrollClick("加入")
        waitText("请输入爱河编号")
        waitGone("请输入爱河编号") // the snackbar would cover the button
        type("爱河编号", "999")
        scrollClick("加入")
        waitText("爱河不存在")
        // After a failed join, the create form is still shown.
        rule.onNodeWithText("创建爱河").assertExists()
    }
}
