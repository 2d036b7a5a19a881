/*
 * Starts PlayerActivity with episode lists and reads Robolectric's shadow VideoView to see which
 * HLS address was set and started. It covers the chosen episode, the next one after completion,
 * episodes found by a ?p= link or by title when their page is gone, and the not-found message.
 */
package br.com.bribenex.animes.ui

import android.content.Intent
import android.widget.TextView
import android.widget.VideoView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val base = SiteStub.start()

    private fun play(vararg episodes: Episode): PlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("title", "Título").putParcelableArrayListExtra("episodes", arrayListOf(*episodes))
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun playedBy(activity: PlayerActivity, expected: String): Boolean {
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        // The URI and the START state must both match, so a video that is set but not started does
        // not count.
        return waitFor { video.videoURIString == expected && video.currentVideoState == ShadowVideoView.START }
    }

    @Test fun playsTheEpisodeAndThenTheNext() {
        val activity = play(Episode("A", "$base/video/a/1001/"), Episode("B", "$base/video/a/1002/"))
        assertTrue(playedBy(activity, "$base/hls/1001/index.m3u8"))
        // Calls the completion listener directly to end episode A, passing null for the player.
        shadowOf(activity.findViewById<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(null)
        assertTrue(playedBy(activity, "$base/hls/1002/index.m3u8"))
        assertEquals("B", activity.findViewById<TextView>(R.id.playerText).text.toString())
    }

    @Test fun findsThePageByShortFormOrByTitle() {
        assertTrue(playedBy(play(Episode("X", "$base/video/x/?p=2003")), "$base/hls/2003/index.m3u8"))
        // The /video/sumiu/ page does not exist, so the source must be found from the title "Robôs
        // de Papel Episódio 3", which gives 5003.
        assertTrue(playedBy(play(Episode("Robôs de Papel Episódio 3", "$base/video/sumiu/")), "$base/hls/5003/index.m3u8"))
    }

    @Test fun episodeWithoutPageShowsTheError() {
        val text = play(Episode("Nenhum", "$base/video/sumiu/")).findViewById<TextView>(R.id.playerText)
        // With no matching title there is no URL, and the player shows the not-found text.
        assertTrue(waitFor { text.text.toString() == "Vídeo não encontrado para este episódio" })
    }
}
