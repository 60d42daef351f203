package com.example.xmppclient

import android.os.Looper
import com.example.xmppclient.xmpp.XMPPConnectionManager
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.roster.Roster
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The local Prosody server that scripts/local-xmpp.sh starts, with its accounts alice, bob and carol. */
object TestServer {
    const val HOST = "localhost"
    const val PASSWORD = "secret"

    /**
     * Roster's default mode is static and applies to rosters created after it is set.
     */
    init {
        // Contacts accept subscription requests, as a person would when asked.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all)
    }

    /**
     * Uses a fresh manager unless one is passed; the test fails if connect returns false.
     */
    fun logIn(user: String, manager: XMPPConnectionManager = XMPPConnectionManager()) =
        manager.also { assertTrue(runBlocking { it.connect(user, PASSWORD, HOST) }) }
}

/** Runs the main looper until [done] holds, failing after 15 seconds. */
fun waitUntil(done: () -> Boolean) {
    // Fifteen seconds from now, e.g. start 1000 gives end 16000.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs tasks queued on the main looper, which would not run otherwise under Robolectric.
        // The sleep gives IO threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
