/*
 * Opens AnimeActivity against the local site server and checks paging, the error path and two
 * Scraper helpers. Anime 1 has 14 episodes, 6 per page. Three scrolls give 12, then 14, and then
 * 14 again, because the third scroll finds no page left. Tapping position 7 must give the player
 * all 14 loaded episodes and index 7.
 */
package br.com.bribenex.animes.ui

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.data.Scraper
import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.waitFor

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimeActivityTest {

    /**
     * Runs for each test instance; SiteStub.start returns the same address after the first call.
     */
    private val base = SiteStub.start()

    private fun open(url: String): AnimeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AnimeActivity::class.java)
            .putExtra("anime_url", url).putExtra("title", "Do cartão")
        return Robolectric.buildActivity(AnimeActivity::class.java, intent).setup().get()
    }

    @Test fun listsEpisodesPageByPageAndOpensThePlayer() {
        val activity = open("$base/anime/1/")
        val list = activity.findViewById<RecyclerView>(R.id.episodeList)
        // Six rows is the first page of episodes.
        assertTrue(waitFor { list.adapter!!.itemCount == 6 })
        assertEquals("Lâmina do Vento", activity.findViewById<TextView>(R.id.animeTitle).text.toString())
        assertEquals("14 episódios", activity.findViewById<TextView>(R.id.animeTotal).text.toString())

        val counts = mutableListOf<Int>()
        repeat(3) {
            list.scrollBy(0, 100_000)
            // The wait result is not asserted, so the last scroll, which loads nothing, waits out
            // its time and records the unchanged count.
            waitFor { list.adapter!!.itemCount > (counts.lastOrNull() ?: 6) }
            counts += list.adapter!!.itemCount
        }
        assertEquals(listOf(12, 14, 14), counts)

        // Scrolling first creates the view holder at position 7 so it can be clicked.
        list.scrollToPosition(7)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(7) != null })
        list.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Lâmina do Vento", player.getStringExtra("title"))
        assertEquals(7, player.getIntExtra("index", -1))
        val episodes = player.getParcelableArrayListExtra<Episode>("episodes")!!
        assertEquals(14, episodes.size)
        // Position 7 holds episode 8, since positions start at zero.
        assertEquals(Episode("Lâmina do Vento Episódio 8", "$base/video/a/1008/", 8), episodes[7])
    }

    @Test fun failedLoadShowsAnError() {
        val activity = open("$base/anime/99/")
        val error = activity.findViewById<TextView>(R.id.errorText)
        assertTrue(waitFor { error.visibility == View.VISIBLE })
        // An unknown anime id gives HTTP 404, which load puts in the error text.
        assertTrue(error.text.startsWith("Erro: HTTP 404"))
    }

    /**
     * runBlocking lets the test call the suspend Scraper functions directly.
     */
    @Test fun episodeListAndAnimeOfAnEpisode() = runBlocking {
        val episodes = Scraper.fetchEpisodesFromPage("$base/anime/3/")
        assertEquals((1..5).map { Episode("Outro Mundo Azul Episódio $it", "$base/video/a/${3000 + it}/", it) }, episodes)
        assertEquals("$base/anime/3/", Scraper.resolveAnimeFromEpisode("$base/video/a/3002/"))
    }
}
