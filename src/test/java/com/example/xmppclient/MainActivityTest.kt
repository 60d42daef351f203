/*
 * Drives MainActivity under Robolectric against the local test server, using the app's shared
 * manager and view model. The tests work through the views and poll with waitUntil, which idles
 * the main looper so main-thread coroutines and collectors can run. logIn waits for either end
 * state, so the same helper serves both the success test and the failure test. The dialog is
 * always closed through the view model's flag, which the tests wait on.
 */
package com.example.xmppclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built in a field initializer, so each test method gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application as XmppClientApp

    private fun state() = activity.findViewById<TextView>(R.id.connection_state).text.toString()

    private fun logIn(server: String, username: String, password: String) {
        activity.findViewById<EditText>(R.id.server).setText(server)
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<TextView>(R.id.connect).performClick()
        // Connection runs on IO, so the label changes later, and this waits for either
        // AUTHENTICATED or ERROR.
        waitUntil { state() == "AUTHENTICATED" || state() == "ERROR" }
    }

    private fun addContactDialog(): AlertDialog {
        activity.findViewById<TextView>(R.id.add_contact).performClick()
        // The dialog appears only after the flag collector runs on the main looper, so it is not
        // yet showing right after the click.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun logInAddContactAndLogOut() {
        logIn(TestServer.HOST, "alice", TestServer.PASSWORD)
        assertEquals("AUTHENTICATED", state())
        assertTrue(app.xmppManager.isConnected())

        val dialog = addContactDialog()
        dialog.findViewById<EditText>(R.id.contact_jid).setText("erin@localhost")
        dialog.findViewById<EditText>(R.id.contact_name).setText("Erin")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The flag drops only after addContact has returned, which marks the end of the OK path.
        waitUntil { !app.viewModel.showAddContactDialog.value }
        waitUntil {
            app.xmppManager.getRosterEntries()
                .any { it.jid.toString() == "erin@localhost" && it.name == "Erin" && it.isSubscriptionPending }
        }
        // Erin is removed so later runs start with a roster that does not contain her.
        runBlocking { app.xmppManager.removeContact("erin@localhost") }

        // The Cancel path must also clear the flag, or the next true would not reopen the dialog.
        addContactDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { !app.viewModel.showAddContactDialog.value }

        activity.findViewById<TextView>(R.id.log_out).performClick()
        waitUntil { state() == "DISCONNECTED" }
        assertFalse(app.xmppManager.isConnected())
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsError() {
        logIn(TestServer.HOST, "alice", "wrong")
        assertEquals("ERROR", state())
        activity.findViewById<TextView>(R.id.log_out).performClick()
        waitUntil { state() == "DISCONNECTED" }
        // An empty server field must also end in ERROR rather than hang.
        logIn("", "alice", TestServer.PASSWORD)
        assertEquals("ERROR", state())
    }
}
