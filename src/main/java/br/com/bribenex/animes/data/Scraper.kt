/*
 * Scrapes a video site for listing cards, anime episode lists and playable stream URLs. All HTTP
 * goes through one shared OkHttp client. The suspend entry points move that blocking work onto the
 * IO dispatcher. Listings come either from server-rendered pages, paged through /page/N/ links on
 * a base URL cached after redirects, or from a form POST whose token and type are first read from
 * the source page. Anime pages yield episodes plus paging state. Candidate episode pages are tried
 * in a fixed order until one holds a videohls iframe, whose d query parameter or .m3u8 path
 * becomes the source. Two concurrent maps cache redirect bases and episode-to-anime links for the
 * life of the process.
 */
package br.com.bribenex.animes.data

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Scraper da fonte (animesdigital.org): HTML server-side com paginação
 * `/{lista}/page/N/` e listagem via AJAX.
 */
object Scraper {
    // The JVM property "animes.baseUrl" points the app at another copy of the site.
    val BASE_URL: String get() = System.getProperty("animes.baseUrl") ?: "https://animesdigital.org"

    /**
     * Built from BASE_URL on every access, so changing the property later also moves the AJAX
     * endpoint.
     */
    val AJAX_URL: String get() = "$BASE_URL/func/listanime"

    /**
     * Sent as the User-Agent header by the client's interceptor.
     */
    private const val UA = "Mozilla/5.0 (Linux; Android 10; SM-G975F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Built on first use; the interceptor replaces any User-Agent header, so every call, form
     * POSTs included, carries UA.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", UA).build())
            }
            .build()
    }

    // url da listagem -> base efetiva após redirects
    private val resolvedBase = ConcurrentHashMap<String, String>()

    // url do episódio -> url do anime
    private val animeByEpisodeCache = ConcurrentHashMap<String, String>()

    // ---------------- Listagem ----------------

    suspend fun fetchList(source: Source, page: Int): ListResult =
        withContext(Dispatchers.IO) { if (source.type == SourceType.AJAX) fetchAjax(source, page) else parseGeneric(source.url, page) }

    /**
     * Returns the cached redirect-resolved base, fetching the URL only when it has no entry yet;
     * unlike fetchList it runs on the caller's dispatcher.
     */
    suspend fun resolveBase(url: String): String = baseFor(url)

    private fun parseGeneric(url: String, page: Int): ListResult {
        val body = if (page == 1) html(url).also { resolvedBase[url] = it.second.stripPageSuffix() }.first
                   else html("${baseFor(url)}/page/$page/").first
        return parseServerHtml(body, page)
    }

    private fun parseServerHtml(body: String, page: Int): ListResult {
        val doc = Jsoup.parse(body)
        val cards = ArrayList<Card>()

        // Cards em `.itemE` e `.itemA`: link, título, .number e thumb opcional.
        for (a in doc.select(".itemE")) {
            // All .itemE cards are added before any .itemA card, so list order follows the class
            // rather than position on the page; cards with blank titles are dropped.
            a.selectFirst("a[href]")?.let { parseCard(it) }?.takeIf { it.title.isNotBlank() }?.let(cards::add)
        }
        for (a in doc.select(".itemA")) {
            a.selectFirst("a[href]")?.let { parseCard(it) }?.takeIf { it.title.isNotBlank() }?.let(cards::add)
        }

        val next = findNextPage(doc, page)
        // hasNext is true exactly when a higher page link exists, and that link is returned as the
        // next URL.
        return ListResult(cards, next != null, next)
    }

    private fun parseCard(a: Element): Card {
        val href = a.attr("href").trim()
        // Uses the .title_anime text, else the link's own text, and only when that is empty the
        // title attribute.
        val title = (a.selectFirst(".title_anime") ?: a).text().trim()
            .ifEmpty { a.attr("title").trim() }
        val subtitle = a.selectFirst(".number")?.text()?.trim().orEmpty()
        val thumb = a.selectFirst(".thumb img")?.attr("src")?.trim()
        // Classification is by substring of href, so one link may fill both the episode and anime
        // fields, or neither.
        val episodeUrl = if ("/video/" in href) href else null
        val animeUrl = if ("/anime/" in href) href else null
        return Card(title, subtitle, thumb, animeUrl, episodeUrl)
    }

    // Próxima página: o link /page/N/ com o menor N maior que a página atual.
    private fun findNextPage(doc: Document, page: Int): String? {
        // E.g. on page 2 with links to /page/1/, /page/5/ and /page/3/, candidates 5 and 3 remain
        // and /page/3/ is returned; null when no link exceeds the current page.
        val re = Regex("/page/(\\d+)/")
        val next = doc.select("a[href]")
            .mapNotNull { el ->
                re.find(el.attr("href"))?.groupValues?.get(1)?.toIntOrNull()?.let { it to el.attr("href") }
            }
            .filter { (n, _) -> n > page }
            .minByOrNull { (n, _) -> n }
        return next?.second
    }

    // ---------------- Listagem via AJAX ----------------

    /**
     * Modo AJAX: POST form-encoded em /func/listanime com
     * {token, pagina, search, limit, type, filters(JSON)}.
     * token e type_url vêm da página-fonte (.menu_filter_box). A resposta é
     * { total_page, results:[fragmentos HTML] }. Os cards são parseados
     * do próprio fragmento; a paginação usa total_page (não /page/N/).
     */
    private fun fetchAjax(source: Source, page: Int): ListResult {
        val token = getToken(source.url)
        // The token is empty when the element is missing or the fetch or parse failed, and the
        // request is then aborted.
        if (token.isEmpty()) throw IOException("Token não encontrado")
        val typeUrl = getTypeUrl(source.url)

        // Fields are joined as a query string and embedded in the filters JSON; type_url is
        // omitted when blank.
        val fd = buildString {
            append("filter_letter=0")
            if (typeUrl.isNotBlank()) append("&type_url=$typeUrl")
            append("&filter_audio=${source.audio}")
            append("&filter_order=new")
        }
        val filters = JSONObject().apply {
            put("filter_data", fd)
            put("filter_genre_add", JSONArray())
            put("filter_genre_del", JSONArray())
        }.toString()

        // Asks for up to 30 items of the given page, with search turned off.
        val form = FormBody.Builder()
            .add("token", token)
            .add("pagina", page.toString())
            .add("search", "0")
            .add("limit", "30")
            .add("type", "lista")
            .add("filters", filters)
            .build()

        val req = Request.Builder().url(AJAX_URL).post(form).build()
        val text = client.newCall(req).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body?.string().orEmpty()
        }
        // Parsing starts at the first '{', so any bytes before the JSON object are skipped.
        val json = JSONObject(text.substring(text.indexOf('{')))  // tolera prefixo antes do JSON
        // A missing total_page counts as 1, which makes hasNext false on page 1.
        val totalPage = json.optInt("total_page", 1)

        val res = json.optJSONArray("results") ?: JSONArray()
        val cards = ArrayList<Card>()
        // Result fragments are concatenated and parsed as one document; both card classes are
        // selected together here, keeping document order.
        val html = buildString { for (i in 0 until res.length()) append(res.optString(i)) }
        for (a in Jsoup.parse(html).select(".itemA, .itemE")) {
            a.selectFirst("a[href]")?.let { parseCard(it) }?.takeIf { it.title.isNotBlank() }?.let(cards::add)
        }
        // E.g. page 2 of total_page 5 gives hasNext true, page 5 of 5 gives false; the next URL is
        // null because paging goes by number.
        return ListResult(cards, page < totalPage, null)
    }

    /**
     * Any exception yields an empty string, which fetchAjax turns into an IOException.
     */
    private fun getToken(listPageUrl: String): String =
        try { Jsoup.parse(html(listPageUrl).first)
            .selectFirst(".menu_filter_box")?.attr("data-secury")?.trim().orEmpty() }
        catch (e: Exception) { "" }

    private fun getTypeUrl(listPageUrl: String): String {
        return try {
            val doc = Jsoup.parse(html(listPageUrl).first)
            // Prefers the data-type-url attribute and falls back to a type_url input's value;
            // empty when neither exists or the fetch fails.
            doc.selectFirst(".menu_filter_box")?.attr("data-type-url")?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: doc.selectFirst("input[name=type_url]")?.attr("value")?.trim().orEmpty()
        } catch (e: Exception) { "" }
    }

    // ---------------- Anime (/anime/<slug>/) ----------------

    suspend fun fetchAnime(url: String, requestedPage: Int = 1): AnimeInfo =
        withContext(Dispatchers.IO) {
            val (body, finalUrl) = html(url)
            val doc = Jsoup.parse(body)
            val seen = LinkedHashSet<String>()
            val episodes = ArrayList<Episode>()

            // Skips links without a div.block child, links without /video/ and repeated URLs,
            // keeping the first occurrence.
            for (a in doc.select("#item_episodes a[href], div.lista_episodes a[href]")) {
                val block = a.selectFirst("div.block") ?: continue
                val epUrl = a.attr("href").trim()
                if ("/video/" !in epUrl || !seen.add(epUrl)) continue
                val strong = block.selectFirst("strong.episode")?.text()?.trim().orEmpty()
                // With two or more spans, the first span's text is the title; otherwise, or when
                // that text is empty, the strong.episode text is used.
                val title = (if (block.select("span").size >= 2)
                                 block.selectFirst("span")?.text()?.trim() else null)
                    ?.ifEmpty { null } ?: strong
                // The first run of digits in the strong text, e.g. "Episódio 12" gives 12; 0 when
                // there is none.
                val number = Regex("(\\d+)").find(strong)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                episodes.add(Episode(title, epUrl, number))
            }

            val list = doc.selectFirst("#episodes_pages_list")
            // Taken from the digits of font.qntd, else from the last font inside a span under the
            // list's parent; zero or non-numeric values count as missing.
            val reportedTotal = list?.selectFirst("font.qntd")?.text()?.filter { it.isDigit() }
                ?.toIntOrNull()?.takeIf { it > 0 }
                ?: list?.parent()?.select("span font")?.asReversed()?.firstOrNull()
                    ?.text()?.filter { it.isDigit() }?.toIntOrNull()?.takeIf { it > 0 }
            // Takes the largest data-val among the prev-jump and pageNav links. With no such
            // links it falls back to requestedPage.
            val totalPages = list?.select("a.pageNav-jump--prev[data-val], div.pageNav a[data-val]")
                ?.mapNotNull { it.attr("data-val").toIntOrNull() }
                ?.maxOrNull()
                ?: list?.select("div.pageNav a[data-val]")?.mapNotNull { it.attr("data-val").toIntOrNull() }?.maxOrNull()
                ?: requestedPage
            // The last path number of the final URL, e.g. .../anime/123/4/ gives 4; otherwise
            // requestedPage, and never below 1.
            val pageNumber = (Regex("""/anime/\d+/(\d+)/?$""")
                .find(finalUrl.substringBefore('?').substringBefore("#"))
                ?.groupValues?.get(1)?.toIntOrNull() ?: requestedPage).coerceAtLeast(1)
            // On page 2 or later with totalPages at most 1, the total is reported as null.
            val totalEpisodes = if (pageNumber > 1 && totalPages <= 1) null else reportedTotal
            // hasMore holds only when totalPages exceeds the current page; e.g. page 2 with a
            // largest data-val of 5 gives true, page 5 with 5 gives false.
            AnimeInfo(doc.selectFirst("div.data h1")?.text()?.trim().orEmpty(), episodes = episodes, totalEpisodes = totalEpisodes, currentPage = pageNumber, hasMore = pageNumber < totalPages.coerceAtLeast(pageNumber))
        }

    /**
     * Parses the div.item_ep layout, not the div.block layout that fetchAnime reads.
     */
    suspend fun fetchEpisodesFromPage(pageUrl: String): List<Episode> =
        withContext(Dispatchers.IO) { parseEpisodeItems(Jsoup.parse(html(pageUrl).first)) }

    suspend fun resolveAnimeFromEpisode(episodeUrl: String): String? = withContext(Dispatchers.IO) {
        // Only found links are cached, so a null result is fetched again on the next call.
        animeByEpisodeCache[episodeUrl] ?: run {
            // Takes the first /anime/ link in the page, else the final URL when a redirect landed
            // on an /anime/ path.
            val (body, finalUrl) = html(episodeUrl)
            (Jsoup.parse(body).select("a[href]").map { it.attr("href") }.firstOrNull { "/anime/" in it }
                ?: finalUrl.takeIf { "/anime/" in it })
                ?.also { animeByEpisodeCache[episodeUrl] = it }
        }
    }

    private fun parseEpisodeItems(doc: Document): List<Episode> {
        val episodes = ArrayList<Episode>()
        // Items without a recognisable number get a counter that drops for every item, numbered or
        // not; e.g. unnumbered first and third items get 100000 and 99998.
        var fallback = 100000
        for (block in doc.select("div.lista_episodes div.item_ep")) {
            val a = block.selectFirst("a[href]") ?: continue
            var url = a.attr("href").trim()
            // Root-relative hrefs are made absolute against BASE_URL.
            if (url.startsWith("/")) url = BASE_URL + url
            // A p=N link that is not already a /video/ URL is rewritten to BASE_URL/video/a/N/,
            // the same short form that resolveVideoPage tries.
            Regex("[/?&]p=(\\d+)").find(url)?.groupValues?.get(1)?.takeIf { "/video/" !in url }?.let { url = "$BASE_URL/video/a/$it/" }
            val title = block.selectFirst(".title_anime")?.text()?.trim().orEmpty()
            // Matches Episódio, Episodio or Ep with an optional º, colon or dot, so "Ep. 7" and
            // "Episódio 07" both give 7.
            val number = Regex("(?:Episódio|Episodio|Ep)(?:\\s*[º:.]?\\s*)(\\d+)", RegexOption.IGNORE_CASE).find(title)?.groupValues?.get(1)?.toIntOrNull() ?: fallback
            fallback--
            if (title.isNotBlank()) episodes += Episode(title, url, number)
        }
        return episodes
    }

    // ---------------- Vídeo do episódio ----------------

    suspend fun fetchVideoSource(ep: Episode): String? = withContext(Dispatchers.IO) {
        // The chosen page is fetched again to extract the source; the result is null when no
        // candidate has the iframe or no source is found in it.
        resolveVideoPage(ep)?.let { page -> extractSourceFrom(html(page).first) }
    }

    /**
     * Procura uma página do episódio que traga o iframe videohls: a própria URL,
     * a forma enxuta /video/a/<p>/ ou o mesmo título na home/lançamentos.
     */
    private suspend fun resolveVideoPage(ep: Episode): String? {
        // 1) a página atual já serve
        try { if (containsVideoIframe(html(ep.url).first)) return ep.url } catch (_: Exception) {}

        // 2) forma enxuta com o mesmo p=
        Regex("[?&]p=(\\d+)").find(ep.url)?.groupValues?.get(1)?.let { p ->
            val cand = "$BASE_URL/video/a/$p/"
            // Each attempt swallows its own errors, so a failed fetch moves on to the next
            // candidate.
            try { if (containsVideoIframe(html(cand).first)) return cand } catch (_: Exception) {}
        }

        // 3) acha o mesmo episódio em lancamentos/home por título e tenta a página dele
        for (list in listOf("$BASE_URL/", "$BASE_URL/lancamentos01/")) {
            try {
                // Scans the home page, then lancamentos01, in page order, trying each .itemE card
                // whose title matches the episode title, ignoring case.
                val doc = Jsoup.parse(html(list).first)
                for (a in doc.select(".itemE a[href]")) {
                    val t = (a.selectFirst(".title_anime") ?: a).text().trim()
                    if (t.equals(ep.title, ignoreCase = true)) {
                        val href = a.attr("href")
                        if (href.isNotBlank()) {
                            try { if (containsVideoIframe(html(href).first)) return href } catch (_: Exception) {}
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        // No candidate page carried the iframe.
        return null
    }

    /**
     * True when any iframe's src contains videohls.
     */
    private fun containsVideoIframe(body: String): Boolean =
        Jsoup.parse(body).selectFirst("iframe[src*=\"videohls\"]") != null

    private fun extractSourceFrom(body: String): String? {
        val doc = Jsoup.parse(body)
        // First choice: the non-blank d parameter of the first videohls.php iframe src that has
        // one.
        doc.select("iframe[src]")
            .map { it.attr("src") }
            .filter { "videohls.php" in it }
            .firstNotNullOfOrNull { src -> extractQueryParam(src, "d")?.takeIf { it.isNotBlank() } }
            ?.let { return normalizeUrl(it) }

        // Second choice: an .m3u8 path in any iframe src, cut at '?', '&' or a quote.
        doc.select("iframe[src]")
            .map { it.attr("src") }
            .firstNotNullOfOrNull { src ->
                Regex("([^?&\"]+\\.m3u8)").find(src)?.groupValues?.get(1)
            }
            ?.let { return normalizeUrl(it) }
        return null
    }

    /**
     * Values not starting with "http://" or "https://" are URL-decoded, so "%2F" becomes "/".
     */
    private fun normalizeUrl(u: String): String =
        if (u.startsWith("http://", true) || u.startsWith("https://", true)) u else URLDecoder.decode(u, "UTF-8")

    /**
     * Returns the still-encoded value of the first pair whose key matches; pairs without '=' are
     * ignored, and only the first '=' splits, e.g. ?a=1&d=x%3Dy gives x%3Dy for d.
     */
    private fun extractQueryParam(url: String, key: String): String? {
        val i = url.indexOf('?').takeIf { it >= 0 } ?: return null
        return url.substring(i + 1).split("&").firstNotNullOfOrNull { pair ->
            val kv = pair.split("=", limit = 2)
            if (kv.size == 2 && kv[0] == key) kv[1] else null
        }
    }

    // ---------------- helpers ----------------

    private fun baseFor(url: String): String =
        resolvedBase[url] ?: html(url).second.stripPageSuffix()
            .also { resolvedBase[url] = it }

    private fun String.stripPageSuffix(): String =
        replace(Regex("/page/\\d+/$"), "").trimEnd('/')

    /** Devolve (corpo, URL final após redirects). */
    private fun html(url: String): Pair<String, String> {
        // Blocking call; a non-2xx status throws an IOException that names the URL.
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} para $url")
            // The URL of the last request after OkHttp follows redirects; this is what base and
            // page detection read.
            val finalUrl = resp.request.url.toString()
            val body = resp.body?.string() ?: throw IOException("Corpo vazio")
            return body to finalUrl
        }
    }

}
