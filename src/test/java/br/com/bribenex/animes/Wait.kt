/*
 * Polls a condition between looper advances so background work can post back.
 */
package br.com.bribenex.animes

import android.os.Looper

import java.time.Duration

import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (for about five seconds at most), so IO work can post back. */
fun waitFor(done: () -> Boolean): Boolean {
    // Each of the 500 rounds advances simulated time 10 ms, then sleeps 10 ms.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}
