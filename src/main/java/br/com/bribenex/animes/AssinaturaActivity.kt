/*
 * Subscription screen. Tapping btnAssinar starts the store purchase, and the screen rechecks the
 * subscription through LicenseManager when the purchase callback runs. If a subscription is
 * active, it opens MainActivity. Otherwise it shows a long toast and stays open.
 */
package br.com.bribenex.animes

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import br.com.bribenex.animes.stubs.StoreBilling
import br.com.bribenex.animes.ui.MainActivity

// Tela de assinatura: o botão "Assinar" abre a compra na loja.
class AssinaturaActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assinatura)
        findViewById<Button>(R.id.btnAssinar).setOnClickListener {
            StoreBilling.launchPurchase(this) {
                // A compra só vale quando a loja passa a confirmar a assinatura.
                if (LicenseManager.isAssinaturaValida(this)) {
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing takes this screen off the back stack, so Back from MainActivity
                    // does not return to it.
                    finish()
                } else {
                    Toast.makeText(this, R.string.txt_assinatura_nao_concluida, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
