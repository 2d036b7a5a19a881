package br.com.bribenex.animes

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.io.File

// Reporter global de crash:
//  - grava o stack trace da exceção em arquivo (crash.log);
//  - mostra um Toast com a classe e a mensagem do erro.
class App : Application() {

    companion object {
        // Instância acessível de qualquer lugar.
        lateinit var INSTANCE: App
            private set

        const val TAG = "BribenexAnimes"

        /**
         * Returns at most 1500 characters, or "" when there is no file or any read fails,
         * including before onCreate sets INSTANCE.
         */
        fun lastCrash(): String = try {
            val f = File(INSTANCE.filesDir, "crash.log")
            if (f.exists()) f.readText().take(1500) else ""
        } catch (_: Throwable) { "" }
    }

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        // Kept so the original handler still runs after logging, and the normal crash handling
        // happens.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handler = Handler(Looper.getMainLooper())
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // writeText overwrites, so only the latest crash is kept.
                File(filesDir, "crash.log").writeText(Log.getStackTraceString(e))
            } catch (_: Throwable) {}
            // Posted to the main looper because the crashing thread may have no looper to show a
            // Toast.
            handler.post {
                try {
                    Toast.makeText(
                        this,
                        "Erro: ${e.javaClass.simpleName}: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: Throwable) {}
            }
            Log.e(TAG, "Erro global", e)
            previous?.uncaughtException(thread, e)
        }
    }
}
