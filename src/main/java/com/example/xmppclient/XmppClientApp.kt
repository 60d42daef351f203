package com.example.xmppclient

import android.app.Application
import com.example.xmppclient.data.AppDatabase
import com.example.xmppclient.repository.ContactRepository
import com.example.xmppclient.repository.MessageRepository
import com.example.xmppclient.viewmodel.MainViewModel
import com.example.xmppclient.xmpp.XMPPConnectionManager

/**
 * Creates the app's objects once per process: the connection manager, the database with its
 * repositories, and the view model that stores incoming messages and presence while the app runs.
 */
class XmppClientApp : Application() {
    /**
     * Created with the Application. The database and view model are built on first access, and
     * reading viewModel also opens the database.
     */
    val xmppManager = XMPPConnectionManager()
    val database by lazy { AppDatabase(this) }
    val viewModel by lazy {
        MainViewModel(xmppManager, ContactRepository(database), MessageRepository(database))
    }
}
