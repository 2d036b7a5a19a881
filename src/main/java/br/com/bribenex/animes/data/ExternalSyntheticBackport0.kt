package br.com.bribenex.animes.data
