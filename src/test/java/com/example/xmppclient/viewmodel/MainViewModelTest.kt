package com.example.xmppclient.viewmodel

import com.example.xmppclient.TestServer
import com.example.xmppclient.XmppClientApp
import com.example.xmppclient.repository.ContactRepository
import com.example.xmppclient.repository.MessageRepository
import com.example.xmppclient.waitUntil
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own view model, manager and database, as XmppClientApp joins them. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * The application Robolectric creates for this test, with its own manager and database.
     */
    private val app = RuntimeEnvironment.getApplication() as XmppClientApp

    /**
     * Every column is read as text, so integers come back as strings such as "0", and SQL NULL as
     * null.
     */
    private fun rows(sql: String): List<List<String?>> =
        app.database.readableDatabase.rawQuery(sql, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .map { row -> (0 until row.columnCount).map { row.getString(it) } }.toList()
        }

    @Test
    fun messagesWithABodyAreStored() {
        app.viewModel // starts its collectors, as MainActivity does
        TestServer.logIn("alice", app.xmppManager)
        // A plain Smack connection, so bob can send a message stanza with no body at all.
        val bob = XMPPTCPConnection(
            XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword("bob", TestServer.PASSWORD)
                .setXmppDomain(TestServer.HOST).setHost(TestServer.HOST).build()
        ).apply { connect().login() }
        fun send(body: String?) {
            val message = bob.stanzaFactory.buildMessageStanza().to("alice@localhost").ofType(Message.Type.chat)
            bob.sendStanza((if (body == null) message else message.setBody(body)).build())
        }
        // The bodiless message goes first. Expecting exactly two rows shows it is not stored.
        listOf(null, "First", "Second").forEach(::send)
        val query = "SELECT fromJid, toJid, body, isSent, isRead FROM messages ORDER BY id"
        waitUntil { rows(query).size == 2 }
        assertEquals(
            listOf(
                listOf("bob@localhost", "alice@localhost", "First", "0", "0"),
                listOf("bob@localhost", "alice@localhost", "Second", "0", "0")
            ),
            rows(query)
        )

        // A view model made later, as after recreation, stores no earlier message again.
        MainViewModel(app.xmppManager, ContactRepository(app.database), MessageRepository(app.database))
        // Sent after the second view model exists.
        send("Third")
        waitUntil { rows(query).any { it[2] == "Third" } }
        // "Second" appearing once shows the new view model did not store the earlier message
        // again.
        assertEquals(1, rows(query).count { it[2] == "Second" })
        bob.disconnect()
        app.xmppManager.disconnect()
    }

    @Test
    fun presenceOfSeveralContactsIsStored() {
        app.viewModel // starts its collectors, as MainActivity does
        // Bob and carol use their own managers and are logged in before alice subscribes to them.
        val bob = TestServer.logIn("bob")
        val carol = TestServer.logIn("carol")
        TestServer.logIn("alice", app.xmppManager)
        runBlocking {
            // With accept_all, bob and carol accept alice's subscription requests.
            app.xmppManager.addContact("bob@localhost", "Bob")
            app.xmppManager.addContact("carol@localhost", "Carol")
        }
        bob.setPresence("away", "At lunch")
        carol.setPresence("busy", "In a call")
        val query = "SELECT jid, status, statusMessage, lastSeen FROM contacts " +
            "WHERE jid IN ('bob@localhost', 'carol@localhost') ORDER BY jid"
        waitUntil { rows(query).map { it[1] } == listOf("away", "busy") }
        // lastSeen stays null while the contact is online.
        assertEquals(listOf("bob@localhost", "away", "At lunch", null), rows(query)[0])
        assertEquals(listOf("carol@localhost", "busy", "In a call", null), rows(query)[1])

        carol.disconnect()
        // Carol's disconnect reaches alice as offline. The replacing write clears statusMessage
        // and sets lastSeen.
        waitUntil { rows(query)[1][1] == "offline" }
        assertNull(rows(query)[1][2])
        assertNotNull(rows(query)[1][3])
        bob.disconnect()
        app.xmppManager.disconnect()
    }
}
