/*
 * Tests XMPPConnectionManager directly against the local server with two accounts logged in at
 * once. Each listener starts UNDISPATCHED, so its collection begins before the send or presence
 * change that it waits for. Every wait is bounded by withTimeout or waitUntil, and each test
 * disconnects its managers at the end.
 */
package com.example.xmppclient.xmpp

import com.example.xmppclient.TestServer
import com.example.xmppclient.waitUntil
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMPPConnectionManagerTest {

    @Test
    fun messageReachesThePeerAndAMalformedJidFails() = runBlocking {
        val alice = TestServer.logIn("alice")
        val bob = TestServer.logIn("bob")
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            // first skips the null the flow holds before any message arrives.
            withTimeout(10_000) { bob.messageReceived.first { it != null }!! }
        }
        assertTrue(alice.sendMessage("bob@localhost", "Hello Bob"))
        assertEquals("alice@localhost", received.await().from)
        assertEquals("Hello Bob", received.await().body)
        // A malformed JID makes sendMessage return false.
        assertFalse(alice.sendMessage("not a jid", "Hello"))
        alice.disconnect()
        bob.disconnect()
    }

    @Test
    fun contactsSeeOwnPresence() = runBlocking {
        val alice = TestServer.logIn("alice")
        val bob = TestServer.logIn("bob")
        alice.addContact("bob@localhost", "Bob")
        // Each round waits for bob's JID with that round's status, so presence from the previous
        // round cannot satisfy it.
        for ((status, message) in listOf("away" to "At lunch", "busy" to "In a meeting", "online" to "Back")) {
            val seen = async(start = CoroutineStart.UNDISPATCHED) {
                withTimeout(10_000) {
                    alice.presenceChanged.first { it?.jid == "bob@localhost" && it.status == status }!!
                }
            }
            bob.setPresence(status, message)
            assertEquals(message, seen.await().statusMessage)
        }
        alice.disconnect()
        bob.disconnect()
    }

    @Test
    fun contactIsAddedListedAtLogInAndRemoved() = runBlocking {
        val alice = XMPPConnectionManager()
        assertNull(alice.getCurrentUserJid())
        TestServer.logIn("alice", alice)
        val dave = "dave@localhost"
        fun inRoster(manager: XMPPConnectionManager) = manager.getRosterEntries().any { it.jid.toString() == dave }

        assertTrue(alice.addContact(dave, "Dave"))
        waitUntil { inRoster(alice) }
        // A separate manager logging in as alice still lists dave, so the roster entry outlives
        // the first session.
        val again = TestServer.logIn("alice")
        assertTrue(inRoster(again))
        again.disconnect()

        assertTrue(alice.removeContact(dave))
        waitUntil { !inRoster(alice) }
        // Removing a JID that is not in the roster still returns true.
        assertTrue(alice.removeContact("nobody@localhost"))
        alice.disconnect()
    }
}
