/*
 * Checks the subscription by asking StoreBilling every time, keeping no cached state.
 */
package br.com.bribenex.animes

import android.content.Context

import br.com.bribenex.animes.stubs.StoreBilling

// Assinatura: quem responde é a loja.
object LicenseManager {

    fun isAssinaturaValida(context: Context): Boolean = StoreBilling.hasActiveSubscription(context)
}
