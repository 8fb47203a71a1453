package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode

/** One episode of a short drama: its id on the server and its number in the series (1-based). */
data class Episode(val id: Long, val number: Int)

/** Which episode is playing, by number. */
data class EpisodeSelection(val selectedNumber: Int)

/** Told when an episode of the chooser is tapped. */
fun interface OnEpisodeClickListener {
    fun onClick(id: Long, number: Int)
}
