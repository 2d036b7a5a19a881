/*
 * Lists the three kinds a Source can have: HOME, AJAX or GENERIC.
 */
package br.com.bribenex.animes.data

enum class SourceType {
    HOME,
    AJAX,
    GENERIC
}
