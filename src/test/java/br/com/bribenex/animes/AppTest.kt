/*
 * Checks that the app's default uncaught-exception handler shows an error toast at once and writes
 * crash.log in the files directory. It also checks that the next MainActivity start shows the
 * saved error.
 */
package br.com.bribenex.animes

import android.os.Looper

import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.stubs.StoreBilling
import br.com.bribenex.animes.ui.MainActivity

import java.io.File

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test fun crashIsSavedAndShownOnTheNextStart() {
        SiteStub.start()
        StoreBilling.setPaidForTest(true)
        // Calls the handler directly instead of throwing, so the test thread keeps running; the !!
        // requires a handler to be installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("falhou"))
        // Idling the looper runs the posted toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Erro: IllegalStateException: falhou"))
        assertTrue(File(App.INSTANCE.filesDir, "crash.log").readText().startsWith("java.lang.IllegalStateException: falhou"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowToast.showedToast("Último erro: java.lang.IllegalStateException: falhou"))
    }
}
