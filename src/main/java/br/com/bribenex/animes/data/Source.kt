/*
 * Value-compared record of a source's name, SourceType, URL and audio, which defaults to "0".
 */
package br.com.bribenex.animes.data

data class Source(
    val name: String,
    val type: SourceType,
    val url: String,
    val audio: String = "0",
)
