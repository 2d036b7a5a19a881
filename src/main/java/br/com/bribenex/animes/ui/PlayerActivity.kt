/*
 * Plays episodes passed in the intent, starting at the given index. For each episode it asks
 * Scraper for the video URL, then sends it to the Cast session through CastHelper or plays it in
 * the VideoView. A local episode that finishes starts the next one. Each play call replaces the
 * previous lookup job.
 */
package br.com.bribenex.animes.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.FragmentActivity

import br.com.bribenex.animes.R
import br.com.bribenex.animes.cast.CastHelper
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.data.Scraper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Player: acha o HLS do episódio e toca no VideoView, ou manda para a TV quando há sessão de Cast.
class PlayerActivity : FragmentActivity() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The lookup for the episode being opened; play cancels and replaces it.
     */
    private var playJob: Job? = null

    private lateinit var videoView: VideoView
    private lateinit var loadingBar: ProgressBar
    private lateinit var playerText: TextView

    private var episodes: List<Episode> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        videoView = findViewById(R.id.videoView)
        loadingBar = findViewById(R.id.loadingBar)
        playerText = findViewById(R.id.playerText)
        playerText.text = intent.getStringExtra("title").orEmpty()

        @Suppress("DEPRECATION")
        episodes = intent.getParcelableArrayListExtra<Episode>("episodes").orEmpty()
        videoView.setMediaController(MediaController(this))
        // Ao fim de um episódio, toca o próximo da lista.
        videoView.setOnCompletionListener { if (index + 1 < episodes.size) play(index + 1) }
        play(intent.getIntExtra("index", 0))
    }

    private fun play(position: Int) {
        // An out-of-range position, as with an empty list, returns without changing index or the
        // screen.
        val ep = episodes.getOrNull(position) ?: return
        index = position
        if (ep.title.isNotBlank()) playerText.text = ep.title
        loadingBar.visibility = View.VISIBLE
        playJob?.cancel()
        playJob = scope.launch {
            // A failed lookup is handled the same as no video found.
            val url = try { Scraper.fetchVideoSource(ep) } catch (_: Throwable) { null }
            loadingBar.visibility = View.GONE
            when {
                url == null -> playerText.setText(R.string.txt_sem_video)
                // With a Cast session the video goes to the TV, and the local VideoView is left
                // untouched.
                CastHelper.hasSession() -> CastHelper.loadMedia(this@PlayerActivity, url, ep.title)
                else -> { videoView.setVideoURI(Uri.parse(url)); videoView.start() }
            }
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
