/*
 * Tests MainActivity's card grid against the local site server with a paid subscription. It covers
 * category taps, infinite scroll with a loading row, search filtering, error text with retry, a
 * category tap during a slow first load, and which screen a card opens.
 */
package br.com.bribenex.animes.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.data.Scraper
import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.stubs.StoreBilling
import br.com.bribenex.animes.waitFor

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var base: String
    private lateinit var activity: MainActivity
    /**
     * These getters read the current activity on every access, so they follow the activity that
     * open() last built.
     */
    private val grid get() = activity.findViewById<RecyclerView>(R.id.animeGrid)
    private val cards get() = (grid.adapter as CardAdapter).items().map { it.title }
    private val errorText get() = activity.findViewById<TextView>(R.id.errorText)

    @Before fun start() {
        base = SiteStub.start()
        StoreBilling.setPaidForTest(true)
    }

    /**
     * Resets the server's global switches so a slow or offline setting does not carry into the
     * next test.
     */
    @After fun online() { SiteStub.offline = false; SiteStub.delayMs = 0 }

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for cards or an error, so tests that expect an error do not fail here.
        assertTrue(waitFor { cards.isNotEmpty() || errorText.visibility == View.VISIBLE })
    }

    /**
     * Scrolls the wheel so the row's view holder exists, clicks it, then waits until the loading
     * bar is gone.
     */
    private fun tapCategory(position: Int) {
        val wheel = activity.findViewById<RecyclerView>(R.id.categoryWheel)
        wheel.scrollToPosition(position)
        assertTrue(waitFor { wheel.findViewHolderForAdapterPosition(position) != null })
        wheel.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertTrue(waitFor { activity.findViewById<View>(R.id.loadingBar).visibility == View.GONE })
    }

    @Test fun categoryTapLoadsItsCards() {
        open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mediaRouteButton).visibility) // sem Cast aqui
        assertEquals("Guardião de Aço Episódio 2", cards.first())
        tapCategory(8) // Ação: página HTML de gênero
        assertEquals(listOf("Lâmina do Vento", "Guardião de Aço"), cards)
        tapCategory(3) // Dublado: listagem AJAX
        assertEquals(listOf("Café das Estrelas"), cards)
        tapCategory(17) // Mistério: nenhum título
        assertEquals(activity.getString(R.string.txt_sem_resultados), errorText.text.toString())
    }

    @Test fun scrollAppendsPagesUntilTheLastThenFilterKeepsNoLoadingRow() {
        open()
        tapCategory(1) // Lançamentos: /lancamentos redireciona para /lancamentos01/
        val counts = mutableListOf(cards.size)
        repeat(4) {
            grid.scrollBy(0, 100_000)
            // After the first scroll, 9 cards plus that row give 10.
            if (it == 0) assertEquals(10, grid.adapter!!.itemCount) // a linha de carregamento
            // The loading row shows in the adapter's items with the title __loading__.
            assertTrue(waitFor { "__loading__" !in cards })
            counts += cards.size
        }
        // Pages of 9 give 9, 18 and 27, and the last 4 cards make 31; the fourth scroll finds no
        // further page, so the count stays at 31.
        assertEquals(listOf(9, 18, 27, 31, 31), counts)

        val search = activity.findViewById<EditText>(R.id.searchEdit)
        search.setText("chuva")
        // Checked right after setText with no wait, so the filter must apply at once.
        assertEquals(listOf("Chuva em Seul Episódio 2", "Chuva em Seul Episódio 1"), cards)
        search.setText("omae") // iniciais de "Outro Mundo Azul Episódio …"
        assertEquals(5, cards.size)
        search.setText("")
        // Clearing the search gives back all 31 loaded cards and no loading row.
        assertEquals(31, cards.size)
    }

    @Test fun failedLoadShowsErrorAndTapRetries() {
        SiteStub.offline = true
        open()
        // With offline set, the server answers 503, which appears as the error text with a retry
        // hint.
        assertTrue(errorText.text.startsWith("Erro: HTTP 503"))
        assertTrue(errorText.text.endsWith("Toque para tentar novamente"))
        SiteStub.offline = false
        // Tapping the error text retries, and the first page then has 9 cards.
        errorText.performClick()
        assertTrue(waitFor { cards.size == 9 })
        assertEquals(View.GONE, errorText.visibility)
    }

    @Test fun categoryTapDuringTheFirstLoadShowsNoErrorOverTheNewList() {
        // The one-second delay keeps the first Início load pending when the category is tapped.
        SiteStub.delayMs = 1000
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapCategory(8) // o Início ainda está carregando, com o grid vazio
        assertTrue(waitFor { cards == listOf("Lâmina do Vento", "Guardião de Aço") })
        // The late Início answer must neither replace the category list nor show an error.
        assertEquals(View.GONE, errorText.visibility)
    }

    @Test fun cardsOpenPlayerOrAnimeScreen() {
        open()
        // The first Início card is an episode, so it opens the player with a one-episode list.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Guardião de Aço Episódio 2", player.getStringExtra("title"))
        assertEquals(arrayListOf(Episode("Guardião de Aço Episódio 2", "$base/video/a/7002/")),
            player.getParcelableArrayListExtra<Episode>("episodes"))

        tapCategory(7) // Tokusatsus
        // Tokusatsus cards are anime pages, so the tap opens AnimeActivity with that anime's URL
        // and title.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val anime = shadowOf(activity).nextStartedActivity
        assertEquals(AnimeActivity::class.java.name, anime.component!!.className)
        assertEquals("$base/anime/7/", anime.getStringExtra("anime_url"))
        assertEquals("Guardião de Aço", anime.getStringExtra("title"))
    }

    @Test fun resolveBaseFollowsTheRedirect() {
        // /lancamentos redirects to /lancamentos01/, and resolveBase returns that address without
        // the trailing slash.
        assertEquals("$base/lancamentos01", runBlocking { Scraper.resolveBase("$base/lancamentos") })
    }
}
