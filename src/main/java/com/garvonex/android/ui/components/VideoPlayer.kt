/*
 * Embeds a platform VideoView in Compose to stream the given URL with standard media controls,
 * starting playback as soon as preparation finishes.
 */
package com.garvonex.android.ui.components

import android.net.Uri
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun VideoPlayer(url: String, modifier: Modifier = Modifier) {
    // With no update block, the factory runs only when the view is first created, so a later
    // change to url does not reload the video.
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                val mediaController = MediaController(ctx)
                mediaController.setAnchorView(this)
                setMediaController(mediaController)
                setVideoURI(Uri.parse(url))
                setOnPreparedListener { mp -> mp.start() }
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        },
        modifier = modifier,
    )
}
