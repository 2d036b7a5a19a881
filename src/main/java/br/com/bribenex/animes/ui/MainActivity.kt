/*
 * Drives the home screen of an anime browser: a horizontal wheel of fixed category sources above a
 * three-column grid of cards, filled by Scraper.fetchList on the IO dispatcher. A tap on a
 * category goes through loadCategory, which resets paging and calls fetch for page 1. Scrolling
 * near the end of the grid calls loadMore, which appends the next page. Both loaders share
 * loadJob, the loading flag, currentPage and hasMore, so starting one cancels whatever load was
 * running. The search box only filters cards already in the adapter, and tapping a card opens
 * either the anime page or the player.
 */
package br.com.bribenex.animes.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.bribenex.animes.App
import br.com.bribenex.animes.AssinaturaActivity
import br.com.bribenex.animes.LicenseManager
import br.com.bribenex.animes.R
import br.com.bribenex.animes.cast.CastHelper
import br.com.bribenex.animes.data.Card
import br.com.bribenex.animes.data.Episode
import br.com.bribenex.animes.data.Scraper
import br.com.bribenex.animes.data.Source
import br.com.bribenex.animes.data.SourceType
import br.com.bribenex.animes.util.CenterSnapHelper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    /**
     * The wheel shows these in this order, and the wheel position given to loadCategory indexes
     * this list directly, so position 0 is what loads at startup. Only the AJAX sources carry the
     * fourth argument, which is passed to Source as is.
     */
    private val sources = listOf(
        // Inicial = /index; Lançamentos = /lancamentos
        Source("Início", SourceType.HOME, "${Scraper.BASE_URL}/index"),
        Source("Lançamentos", SourceType.GENERIC, "${Scraper.BASE_URL}/lancamentos"),
        Source("Legendados", SourceType.AJAX, "${Scraper.BASE_URL}/animes-legendados-online001", "legendado"),
        Source("Dublado", SourceType.AJAX, "${Scraper.BASE_URL}/animes-dublado001", "dublado"),
        Source("Filmes", SourceType.AJAX, "${Scraper.BASE_URL}/filmes001", "0"),
        Source("Desenhos", SourceType.AJAX, "${Scraper.BASE_URL}/desenhos-online001", "0"),
        Source("Doramas", SourceType.AJAX, "${Scraper.BASE_URL}/lista-de-doramas001", "0"),
        Source("Tokusatsus", SourceType.AJAX, "${Scraper.BASE_URL}/lista-de-tokusatsus001", "0"),
        // Gêneros
        Source("Ação", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/acao/"),
        Source("Romance", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/romance/"),
        Source("Isekai", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/isekai/"),
        Source("Shounen", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/shounen/"),
        Source("Comédia", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/comedia/"),
        Source("Aventura", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/aventura/"),
        Source("Fantasia", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/fantasia/"),
        Source("Drama", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/drama/"),
        Source("Terror", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/terror/"),
        Source("Mistério", SourceType.GENERIC, "${Scraper.BASE_URL}/genero/misterio/")
    )

    /**
     * Coroutines start on the main thread, so code after each withContext can touch views
     * directly. The SupervisorJob keeps one failed child from cancelling the scope and blocking
     * later loads.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds whichever of fetch or loadMore launched last. Each of them cancels it first, so only
     * one page request runs at a time.
     */
    private var loadJob: Job? = null

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var cardAdapter: CardAdapter
    private lateinit var snapHelper: CenterSnapHelper
    private lateinit var loadingBar: ProgressBar
    private lateinit var errorText: TextView

    private var currentSource: Source? = null
    /**
     * The next page to request. It starts at 1 and is incremented only after a page with cards
     * arrives, so after page 1 loads, loadMore asks for page 2.
     */
    private var currentPage = 1
    private var hasMore = false
    /**
     * Set before a load is launched and cleared in that load's finally, but only when the load was
     * not cancelled.
     */
    private var loading = false
    private var searchMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Se a inflação da tela falhar, evita
        // fechar o app em silêncio e mostra o motivo exato.
        try {
            setContentView(R.layout.activity_main)
        } catch (t: Throwable) {
            Toast.makeText(this, "Falha tela inicial: ${t.message}", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Mostra o último crash salvo (se houver) para diagnóstico.
        runCatching {
            // Only the first non-blank line of the saved crash text is shown, and runCatching
            // keeps any failure here from stopping onCreate.
            val last = App.lastCrash().lines().firstOrNull { it.isNotBlank() }
            if (last != null) Toast.makeText(this, "Último erro: $last", Toast.LENGTH_LONG).show()
        }

        loadingBar = findViewById(R.id.loadingBar)
        errorText = findViewById(R.id.errorText)
        errorText.setOnClickListener { retry() }

        val wheel: RecyclerView = findViewById(R.id.categoryWheel)
        val grid: RecyclerView = findViewById(R.id.animeGrid)

        cardAdapter = CardAdapter { openCard(it) }
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = cardAdapter
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and zero-delta layout passes are ignored. Downward, with 40 items
                // the next page is requested once position 36 (itemCount minus 4) is visible.
                if (dy <= 0) return
                val lm = rv.layoutManager as? GridLayoutManager ?: return
                if (hasMore && !loading && lm.findLastVisibleItemPosition() >= lm.itemCount - 4) loadMore()
            }
        })

        // Roda de categorias: a categoria centralizada fica destacada
        // e o toque numa categoria carrega a lista dela.
        wheel.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // A tap centres the item, highlights it and loads its list.
        categoryAdapter = CategoryAdapter(sources) { pos ->
            snapHelper.snapToCenter(pos)
            categoryAdapter.selectedPosition = pos
            loadCategory(pos)
        }
        wheel.adapter = categoryAdapter
        // When a swipe settles, only the highlight moves; no list is loaded until an item is
        // tapped.
        snapHelper = CenterSnapHelper { pos -> categoryAdapter.selectedPosition = pos }
        snapHelper.attachToRecyclerView(wheel)

        val searchEdit = findViewById<EditText>(R.id.searchEdit)
        searchEdit.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the search or done action, so the editor does not handle
                // it further.
                doSearch(v.text?.toString() ?: ""); true
            } else false
        }
        // Filters on every edit, so the search button and the keyboard action only repeat the same
        // filter.
        searchEdit.addTextChangedListener(LocalSearchWatcher(this))
        findViewById<ImageButton>(R.id.searchBtn).setOnClickListener { doSearch(searchEdit.text?.toString() ?: "") }

        // Conecta o botão de Cast ao Chromecast.
        CastHelper.attachButton(this, findViewById<MediaRouteButton>(R.id.mediaRouteButton))

        // Selected before loading, so the highlight matches the list being fetched.
        categoryAdapter.selectedPosition = 0
        loadCategory(0)
    }

    override fun onResume() {
        super.onResume()
        // Sem assinatura válida volta para a tela de assinatura; senão, entra direto.
        if (!LicenseManager.isAssinaturaValida(this)) {
            startActivity(Intent(this, AssinaturaActivity::class.java))
            finish()
            return
        }
        // Ao voltar em modo de busca, retoma a categoria que estava selecionada.
        if (searchMode && currentSource != null) {
            searchMode = false
            loadCategory(categoryAdapter.selectedPosition)
        }
    }

    private fun loadCategory(index: Int) {
        searchMode = false
        // Clearing the box triggers LocalSearchWatcher with an empty query before the new list
        // arrives.
        findViewById<EditText>(R.id.searchEdit).setText("")
        currentSource = sources[index]
        // loading is reset here because a cancelled job's finally leaves it untouched, and fetch
        // would otherwise return early.
        currentPage = 1; hasMore = false; loading = false
        loadJob?.cancel()
        fetch()
    }

    // Busca local: filtra os cards já carregados no adaptador.
    private fun doSearch(query: String) {
        cardAdapter.filter(query)
    }

    private fun retry() {
        if (searchMode) {
            doSearch(findViewById<EditText>(R.id.searchEdit).text?.toString() ?: "")
        } else loadCategory(categoryAdapter.selectedPosition)
    }

    /** Carrega (ou recarrega) a página atual da categoria. */
    private fun fetch() {
        val source = currentSource ?: return
        loadJob?.cancel()
        // Guards against a second concurrent fetch. loadCategory has already cleared the flag, so
        // a category change always gets through.
        if (loading) return
        loading = true
        errorText.visibility = View.GONE
        loadingBar.visibility = View.VISIBLE
        loadJob = scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { Scraper.fetchList(source, currentPage) }
                // An empty page clears the grid and shows the no-results text. hasMore = false
                // keeps loadMore from firing.
                if (result.cards.isEmpty()) {
                    cardAdapter.set(emptyList()); hasMore = false
                    errorText.setText(R.string.txt_sem_resultados); errorText.visibility = View.VISIBLE
                } else {
                    // The list is replaced, not appended, and the page counter moves on so
                    // loadMore continues from the next page.
                    cardAdapter.set(result.cards); currentPage++; hasMore = result.hasMore
                }
            } catch (e: Throwable) {
                // A cancelled load (another category was tapped) is no error.
                if (e is CancellationException) throw e
                // Nunca propaga erro (evita crash mesmo em Throwable); mostra a mensagem na tela.
                if (cardAdapter.itemCountReported() == 0) {
                    val msg = e.message?.takeIf { it.isNotBlank() }
                    // A blank or missing message falls back to the generic network-error string.
                    errorText.text = if (msg != null) "Erro: $msg\n\nToque para tentar novamente"
                                     else getString(R.string.txt_erro_rede)
                    errorText.visibility = View.VISIBLE
                }
            } finally {
                // This runs on success, failure and cancellation; a cancelled load leaves the flag
                // and the bar to the load that replaced it.
                if (isActive) { loading = false; loadingBar.visibility = View.GONE }
            }
        }
    }

    /** Scroll infinito: anexa a próxima página ao grid atual. */
    private fun loadMore() {
        val source = currentSource ?: return
        // Skips if any load is running or the last page said there is nothing more.
        if (loading || !hasMore) return
        loading = true
        // Shows the adapter's loading row at the end of the grid while the request runs.
        cardAdapter.setLoading(true)
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { Scraper.fetchList(source, currentPage) }
                // New cards are appended to the current list, and the list is never replaced; the
                // loading row comes out first so it doesn't land in the adapter's unfiltered copy.
                cardAdapter.setLoading(false)
                // The current items and the new page are concatenated, so 30 existing cards plus a
                // 30-card page give 60 cards.
                cardAdapter.set(cardAdapter.items() + result.cards)
                currentPage++; hasMore = result.hasMore
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                hasMore = false // não tenta carregar mais até trocar de categoria
            } finally {
                if (isActive) loading = false
                // Runs even when the job was cancelled, so the loading row never stays behind.
                cardAdapter.setLoading(false)
            }
        }
    }

    private fun openCard(card: Card) {
        // Abre a página do anime.
        val url = card.pageUrl
        // The anime page wins when both URLs are present. If both are blank, the tap does nothing.
        if (!url.isNullOrBlank()) {
            val i = Intent(this, AnimeActivity::class.java)
            i.putExtra("anime_url", card.pageUrl)
            i.putExtra("title", card.title)
            startActivity(i)
        } else if (!card.episodeUrl.isNullOrBlank()) {
            // Já é um episódio: abre direto no player.
            val title = card.title.ifBlank { "Episódio" }
            val ep = Episode(title, card.episodeUrl)
            val i = Intent(this, PlayerActivity::class.java)
            i.putExtra("title", title)
            // The player gets a one-item list holding just this episode.
            i.putParcelableArrayListExtra("episodes", arrayListOf(ep))
            startActivity(i)
        }
    }

    /**
     * Cancelling the scope stops any pending load from touching views after the activity is
     * destroyed.
     */
    override fun onDestroy() { loadJob?.cancel(); scope.cancel(); super.onDestroy() }

    /**
     * Reaches the adapter through the activity and filters once each edit is finished, including
     * the clearing done by loadCategory.
     */
    private class LocalSearchWatcher(private val activity: MainActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { activity.cardAdapter.filter(s.toString()) }
    }
}
