/*
 * Launches MainActivity under Robolectric and follows each redirect by building whichever activity
 * was started next. It stops at the first activity that stays open and prints that screen's
 * visible text.
 */
package br.com.bribenex.animes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.bribenex.animes.stubs.SiteStub
import br.com.bribenex.animes.ui.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app here as its host would: the manifest's launcher activity under Robolectric, on the
 * site's stand-in and the store's stand-in as it answers (unpaid), and prints the screen that shows.
 * Not a test (surefire skips the name): `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test fun start() {
        println("Site: ${SiteStub.start()}")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A finishing activity with a pending start is a redirect, as when an unpaid MainActivity
        // hands off; no pending start ends the loop.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // Passing the recorded intent gives the next activity the same extras.
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Tela: ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        // A hidden view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        // The recursion passes the same indent, so every line is indented equally whatever its
        // depth.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
