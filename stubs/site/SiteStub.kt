// Stand-in for the video site that Scraper reads, which can't be reached from here: a small HTTP
// server on 127.0.0.1 that builds the site's pages from a catalogue file (catalogo.txt beside this
// file, or the path in the JVM property "animes.catalogo"), in the markup that Scraper's selectors
// read. start() points the app at it through the property "animes.baseUrl" (Scraper.BASE_URL).
package br.com.bribenex.animes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every page from the catalogue lines read on the first start(), each split on '|' into a
 * Title, so changes to the catalogue file are not seen until the JVM restarts. handle() waits
 * delayMs, then tries the path in a fixed order: the offline check, the /lancamentos redirect, the
 * POST list, the AJAX list pages, the paged lists, a title's page and an episode page. It answers
 * 404 when nothing matches, when no title has the id, or when a list or title page number is past
 * the last. The POST list rejects any token other than the UUID drawn once per JVM.
 */
object SiteStub {

    class Title(val id: Int, val name: String, val kind: String, val audio: String, val genres: List<String>, val count: Int)

    private const val PAGE_SIZE = 9
    private const val EPISODES_PER_PAGE = 6

    // As páginas das listas AJAX e o tipo (type_url) de cada uma.
    private val ajaxPages = mapOf(
        "/animes-legendados-online001" to "animes", "/animes-dublado001" to "animes", "/filmes001" to "filmes",
        "/desenhos-online001" to "desenhos", "/lista-de-doramas001" to "doramas", "/lista-de-tokusatsus001" to "tokusatsus"
    )
    private val listPage = Regex("""^(/index|/lancamentos01|/genero/[a-z]+|)(/page/(\d+)/|/?)$""")
    private val animePage = Regex("""^/anime/(\d+)/(?:(\d+)/)?$""")
    private val episodePage = Regex("""^/video/a/(\d+)/$""")

    private val token = UUID.randomUUID().toString()
    private var titles = emptyList<Title>()
    private var base = ""

    /** While true every request is answered with 503, as a site that is down. */
    @Volatile var offline = false

    /** Milliseconds that each answer waits, as a slow site. */
    @Volatile var delayMs = 0L

    /** Starts the server once (later calls return the same address) and points the app at it. */
    @Synchronized fun start(): String {
        if (base.isEmpty()) {
            titles = File(System.getProperty("animes.catalogo") ?: "stubs/site/catalogo.txt").readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split('|') }
                .map { f -> Title(f[0].toInt(), f[1], f[2], f[3], f[4].split(','), f[5].toInt()) }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            server.start()
            base = "http://127.0.0.1:${server.address.port}"
        }
        System.setProperty("animes.baseUrl", base)
        return base
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        Thread.sleep(delayMs)
        if (offline) return send(ex, 503, "")
        if (path == "/lancamentos" || path == "/lancamentos/") {
            ex.responseHeaders.add("Location", "$base/lancamentos01/")
            return send(ex, 301, "")
        }
        if (path == "/func/listanime" && ex.requestMethod == "POST") return listAjax(ex)
        ajaxPages[path]?.let { kind ->
            return send(ex, 200, "<div class=\"menu_filter_box\" data-secury=\"$token\" data-type-url=\"$kind\"></div>")
        }
        listPage.find(path)?.let { m ->
            val list = m.groupValues[1]
            val cards = if (list.startsWith("/genero/")) {
                titles.filter { list.removePrefix("/genero/") in it.genres }.map(::animeCard)
            } else {
                // Os episódios mais novos primeiro.
                titles.flatMap { t -> (1..t.count).map { t to it } }.asReversed().map { (t, n) -> episodeCard(t, n) }
            }
            val page = m.groupValues[3].toIntOrNull() ?: 1
            val pages = pageCount(cards.size, PAGE_SIZE)
            if (page > pages) return send(ex, 404, "")
            val links = (1..pages).joinToString("") { "<a href=\"$base$list/page/$it/\">$it</a>" }
            return send(ex, 200, pageOf(cards, page, PAGE_SIZE).joinToString("") + "<div class=\"pagination\">$links</div>")
        }
        animePage.find(path)?.let { m ->
            val t = titles.find { it.id == m.groupValues[1].toInt() } ?: return send(ex, 404, "")
            val page = m.groupValues[2].toIntOrNull() ?: 1
            val pages = pageCount(t.count, EPISODES_PER_PAGE)
            if (page > pages) return send(ex, 404, "")
            val numbers = pageOf((1..t.count).toList(), page, EPISODES_PER_PAGE)
            val blocks = numbers.joinToString("") {
                "<a href=\"$base/video/a/${episodeId(t, it)}/\"><div class=\"block\"><span>${t.name} Episódio $it</span>" +
                    "<span>${t.audio}</span><strong class=\"episode\">Episódio $it</strong></div></a>"
            }
            val nav = (1..pages).joinToString("") { "<a href=\"$base/anime/${t.id}/$it/\" data-val=\"$it\">$it</a>" }
            val items = numbers.joinToString("") {
                "<div class=\"item_ep\"><a href=\"/?p=${episodeId(t, it)}\"><span class=\"title_anime\">${t.name} Episódio $it</span></a></div>"
            }
            return send(ex, 200, "<div class=\"data\"><h1>${t.name}</h1></div><div id=\"item_episodes\">$blocks</div>" +
                "<div id=\"episodes_pages_list\"><font class=\"qntd\">${t.count}</font><div class=\"pageNav\">$nav</div></div>" +
                "<div class=\"lista_episodes\">$items</div>")
        }
        episodePage.find(path)?.let { m ->
            val p = m.groupValues[1].toInt()
            val t = titles.find { it.id == p / 1000 && p % 1000 in 1..it.count } ?: return send(ex, 404, "")
            return send(ex, 200, "<h1>${t.name} Episódio ${p % 1000}</h1><a href=\"$base/anime/${t.id}/\">${t.name}</a>" +
                "<iframe src=\"$base/videohls.php?d=${URLEncoder.encode("$base/hls/$p/index.m3u8", "UTF-8")}\"></iframe>")
        }
        send(ex, 404, "")
    }

    // POST /func/listanime: token, pagina, limit e filters (JSON com filter_data em forma de query).
    private fun listAjax(ex: HttpExchange) {
        val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (form["token"] != token) return send(ex, 403, "")
        val filters = query(JSONObject(form["filters"] ?: "{}").optString("filter_data"))
        val kind = filters["type_url"] ?: "0"
        val audio = filters["filter_audio"] ?: "0"
        val found = titles.filter { (kind == "0" || it.kind == kind) && (audio == "0" || it.audio == audio) }
        val limit = form["limit"]?.toIntOrNull() ?: 30
        val page = form["pagina"]?.toIntOrNull() ?: 1
        val json = JSONObject()
            .put("total_page", pageCount(found.size, limit))
            .put("results", JSONArray(pageOf(found, page, limit).map(::animeCard)))
        send(ex, 200, json.toString())
    }

    private fun animeCard(t: Title) =
        "<div class=\"itemA\"><a href=\"$base/anime/${t.id}/\"><span class=\"title_anime\">${t.name}</span>" +
            "<span class=\"number\">${t.kind}</span></a></div>"

    private fun episodeCard(t: Title, n: Int) =
        "<div class=\"itemE\"><a href=\"$base/video/a/${episodeId(t, n)}/\"><span class=\"title_anime\">${t.name} Episódio $n</span>" +
            "<span class=\"number\">Episódio $n</span></a></div>"

    // The number <p> of an episode's page /video/a/<p>/: the title's id, then the episode in three digits.
    private fun episodeId(t: Title, n: Int) = t.id * 1000 + n

    private fun pageCount(size: Int, perPage: Int) = maxOf(1, (size + perPage - 1) / perPage)

    private fun <T> pageOf(all: List<T>, page: Int, perPage: Int) = all.drop((page - 1) * perPage).take(perPage)

    private fun query(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
