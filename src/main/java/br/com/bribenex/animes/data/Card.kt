/*
 * A listing entry; only title is required, and links may be null.
 */
package br.com.bribenex.animes.data

data class Card(
    val title: String,
    val subtitle: String = "",
    val thumb: String? = null,
    val pageUrl: String? = null,
    val episodeUrl: String? = null
)
