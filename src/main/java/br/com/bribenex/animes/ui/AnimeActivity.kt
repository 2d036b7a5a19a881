/*
 * Shows one anime's title, episode total and episode list, fetched one page at a time through
 * Scraper.fetchAnime. Each page is appended to both the adapter and episodes, so adapter positions
 * match list indexes. Scrolling down near the end asks for the next page, and the hasMore and
 * loading flags keep it to one request at a time. Work runs on a main-thread scope that onDestroy
 * cancels.
 */
package br.com.bribenex.animes.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.R
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.data.Scraper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Página do anime: título, total de episódios e a lista, paginada conforme a rolagem.
class AnimeActivity : FragmentActivity() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var adapter: EpisodeAdapter
    private lateinit var titleText: TextView
    private lateinit var animeUrl: String

    // Episódios já carregados, na ordem do adaptador: é a lista que vai para o player.
    private val episodes = ArrayList<Episode>()
    private var page = 1
    /**
     * Starts false, so the scroll listener stays idle until the first page reports more pages.
     */
    private var hasMore = false
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anime)
        animeUrl = intent.getStringExtra("anime_url").orEmpty()
        titleText = findViewById(R.id.animeTitle)
        titleText.text = intent.getStringExtra("title").orEmpty()

        adapter = EpisodeAdapter { _, position -> openEpisode(position) }
        val list: RecyclerView = findViewById(R.id.episodeList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                // With 6 rows loaded, a visible last position of 3 or more (3 >= 6 - 3) requests
                // page + 1.
                if (hasMore && !loading && lm.findLastVisibleItemPosition() >= lm.itemCount - 3) load(page + 1)
            }
        })
        load(1)
    }

    private fun load(next: Int) {
        // Set before launching, so scroll events during the request cannot start a second load.
        loading = true
        scope.launch {
            try {
                // Page 1 is the anime URL itself; with next 2, ".../anime/1/" becomes
                // ".../anime/1/2/".
                val url = if (next == 1) animeUrl else "${animeUrl.trimEnd('/')}/$next/"
                val info = Scraper.fetchAnime(url, next)
                if (info.title.isNotBlank()) titleText.text = info.title
                info.totalEpisodes?.let {
                    findViewById<TextView>(R.id.animeTotal).text = getString(R.string.txt_episodios, it)
                }
                episodes.addAll(info.episodes)
                adapter.addAll(info.episodes)
                // Taking page from the response means the next scroll asks for the page after the
                // one actually returned.
                page = info.currentPage; hasMore = info.hasMore
            } catch (e: Throwable) {
                // Any failure stops further paging.
                hasMore = false
                val error = findViewById<TextView>(R.id.errorText)
                error.text = "Erro: ${e.message}"
                error.visibility = View.VISIBLE
            } finally {
                loading = false
            }
        }
    }

    private fun openEpisode(position: Int) {
        val i = Intent(this, PlayerActivity::class.java)
        i.putExtra("title", titleText.text.toString())
        // Only the episodes loaded so far are sent, so the player cannot advance past them.
        i.putParcelableArrayListExtra("episodes", ArrayList(episodes))
        i.putExtra("index", position)
        startActivity(i)
    }

    /**
     * Cancelling stops a pending load before it can touch the destroyed views.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
