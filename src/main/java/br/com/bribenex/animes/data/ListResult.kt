/*
 * One page of a listing: cards, whether more exist, and an optional next-page URL.
 */
package br.com.bribenex.animes.data

data class ListResult(val cards: List<Card>, val hasMore: Boolean, val nextUrl: String? = null)
