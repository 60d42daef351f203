/*
 * Connects the log-in screen to the connection manager and view model that the application object
 * shares. The connect button reads the three fields on the main thread, then disconnects and
 * connects on an IO coroutine. The state label and the add-contact dialog follow flows from the
 * view model, which are collected in this activity's main-thread scope. The dialog opens and
 * closes only through the view model's flag: the button, OK, Cancel and back-press all set or
 * clear it, and addContactDialog holds the one open dialog.
 */
package com.example.xmppclient

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The log-in form, the connection state, and the add-contact and log-out buttons. */
class MainActivity : Activity() {
    /**
     * This scope is not tied to the lifecycle on its own, so onDestroy has to cancel it or its
     * collectors outlive the activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val app get() = application as XmppClientApp
    /**
     * Non-null from the moment a true flag builds a dialog until a false flag dismisses it, so a
     * repeated true does not open a second dialog.
     */
    private var addContactDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val viewModel = app.viewModel

        findViewById<View>(R.id.connect).setOnClickListener {
            // The fields are read here on the main thread, before the switch to IO, so the
            // coroutine works only with plain strings.
            val server = textOf(R.id.server)
            val username = textOf(R.id.username)
            val password = textOf(R.id.password)
            scope.launch(Dispatchers.IO) {
                // The manager asks for disconnect() before a new connect().
                app.xmppManager.disconnect()
                app.xmppManager.connect(username, password, server)
            }
        }
        findViewById<View>(R.id.add_contact).setOnClickListener { viewModel.showAddContactDialog() }
        findViewById<View>(R.id.log_out).setOnClickListener { viewModel.logout() }

        val stateText = findViewById<TextView>(R.id.connection_state)
        // The label shows the state's name, such as AUTHENTICATED or ERROR, which is the text the
        // tests compare.
        scope.launch { viewModel.connectionState.collect { stateText.text = it.name } }
        scope.launch {
            // A false dismisses the dialog and clears the reference, so the next true builds a new
            // dialog with empty fields.
            viewModel.showAddContactDialog.collect { show ->
                if (show && addContactDialog == null) {
                    addContactDialog = showAddContactDialog()
                } else if (!show) {
                    addContactDialog?.dismiss()
                    addContactDialog = null
                }
            }
        }
    }

    private fun showAddContactDialog(): AlertDialog {
        // No parent is passed because the dialog supplies the container for the form.
        val form = layoutInflater.inflate(R.layout.dialog_add_contact, null)
        return AlertDialog.Builder(this)
            .setTitle(R.string.add_contact)
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val jid = form.findViewById<EditText>(R.id.contact_jid).text.toString()
                val name = form.findViewById<EditText>(R.id.contact_name).text.toString()
                // The flag is cleared only after addContact returns on IO, so anything waiting for
                // the flag to drop knows the request has been made.
                scope.launch {
                    withContext(Dispatchers.IO) { app.xmppManager.addContact(jid, name) }
                    app.viewModel.hideAddContactDialog()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> app.viewModel.hideAddContactDialog() }
            .setOnCancelListener { app.viewModel.hideAddContactDialog() }
            .show()
    }

    private fun textOf(id: Int) = findViewById<EditText>(id).text.toString()

    override fun onDestroy() {
        // Cancelling stops the collectors before the views go away. The dialog is then dismissed
        // directly, because no later flag change reaches this activity.
        scope.cancel()
        addContactDialog?.dismiss()
        super.onDestroy()
    }
}
