package com.garvonex.android.ui.screen.friend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garvonex.android.ui.MemberUi
import com.garvonex.android.ui.components.CosImage
import com.garvonex.android.ui.components.InitialAvatar

@Composable
private fun MemberCountText(members: List<MemberUi>) {
    androidx.compose.material3.Text(
        text = "相册成员（${members.size}人）"
    )
}

@Composable
private fun MemberList(members: List<MemberUi>) {
    // The height is capped at 320dp, so a long member list scrolls inside this box instead of
    // growing.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        // Keys must be unique: two members with the same pkid make LazyColumn throw at runtime.
        items(members, key = { it.pkid }) { member ->
            SharedMemberRow(member = member)
        }
    }
}

@Composable
private fun ShowMembersButton(onToggle: (Boolean) -> Unit) {
    androidx.compose.material3.TextButton(onClick = { onToggle(false) }) {
        androidx.compose.material3.Text("查看成员")
    }
}

// Falls back to an initial-letter avatar when there is no image URL.
@Composable
internal fun MemberAvatar(url: String?, name: String, sizeDp: Int) {
    // A blank URL is treated like a missing one, and a blank name shows "?".
    if (url.isNullOrBlank()) {
        InitialAvatar(name.ifBlank { "?" }, sizeDp)
    } else {
        CosImage(
            key = url,
            url = url,
            fileName = name,
            modifier = Modifier.size(sizeDp.dp).clip(CircleShape)
        )
    }
}

@Composable
private fun SharedAlbumMenu(
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onQuit: () -> Unit
) {
    // The state object, not just the delegated value, is kept so the menu items can close the menu
    // themselves.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    Box {
        IconButton(onClick = { expanded = true }) {
            menuIconContent()
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            SharedAlbumMenuItems(onShare, onEdit, onQuit, expandedState)
        }
    }
}

@Composable
private fun ColumnScope.SharedAlbumMenuItems(
    onShareClick: () -> Unit,
    onEditClick: () -> Unit,
    onQuitClick: () -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    // Each item runs its action and then collapses the menu, so the menu never stays open after a
    // choice.
    DropdownMenuItem(text = { shareItemText() }, leadingIcon = { shareItemIcon() }, onClick = { onShareClick(); menuExpanded.value = false })
    DropdownMenuItem(text = { editItemText() }, leadingIcon = { editItemIcon() }, onClick = { onEditClick(); menuExpanded.value = false })
    DropdownMenuItem(text = { quitItemText() }, leadingIcon = { quitItemIcon() }, onClick = { onQuitClick(); menuExpanded.value = false })
}
