/*
 * Holds an anime's details plus one page of its episodes; every field except title has a default.
 */
package br.com.bribenex.animes.data

data class AnimeInfo(
    val title: String,
    val description: String = "",
    val thumb: String = "",
    val episodes: List<Episode> = emptyList(),
    val currentPage: Int = 1,
    val hasMore: Boolean = false,
    val baseUrl: String = "",
    val totalEpisodes: Int? = null
)
