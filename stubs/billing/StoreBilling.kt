// Stand-in for the app store's subscription billing, which can't run here (no store, no account).
// It answers as a user who never paid: there is no active subscription, and a purchase does not
// complete. Only a test's own call to setPaidForTest makes it answer paid.
package br.com.bribenex.animes.stubs

import android.app.Activity
import android.content.Context

object StoreBilling {

    @Volatile private var paid = false

    fun hasActiveSubscription(context: Context): Boolean = paid

    /** Runs the store's purchase flow and calls onDone when it closes, whatever its outcome. */
    fun launchPurchase(activity: Activity, onDone: () -> Unit) {
        // Shows no purchase screen and calls onDone at once, unlike a store billing flow, which
        // waits for the user.
        activity.runOnUiThread(onDone)
    }

    fun setPaidForTest(value: Boolean) { paid = value }
}
