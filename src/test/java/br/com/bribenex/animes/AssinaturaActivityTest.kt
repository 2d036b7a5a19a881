/*
 * Tests the subscription gate with StoreBilling set unpaid or paid. Unpaid, MainActivity finishes
 * and starts AssinaturaActivity, which stays open with a toast after a failed purchase. Paid, the
 * purchase moves on to MainActivity, which then stays open.
 */
package br.com.bribenex.animes

import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.stubs.StoreBilling
import br.com.bribenex.animes.ui.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssinaturaActivityTest {

    /**
     * Points the app at the local site server before any activity starts.
     */
    @Before fun start() { SiteStub.start() }

    @Test fun unpaidUserIsSentToSubscriptionAndStaysThere() {
        StoreBilling.setPaidForTest(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An unpaid start must both finish MainActivity and start AssinaturaActivity.
        assertTrue(main.isFinishing)
        assertEquals(AssinaturaActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val screen = Robolectric.buildActivity(AssinaturaActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.btnAssinar).performClick()
        assertEquals("A assinatura não foi concluída", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // Null means nothing was started after the failed purchase.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test fun paidUserGoesOnToMainScreen() {
        StoreBilling.setPaidForTest(true)
        val screen = Robolectric.buildActivity(AssinaturaActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.btnAssinar).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // A fresh MainActivity must not finish once paid is set, so it no longer redirects.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }
}
