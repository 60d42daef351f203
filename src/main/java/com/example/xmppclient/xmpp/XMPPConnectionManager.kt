/*
 * Wraps one Smack XMPP-over-TCP connection in a singleton and turns its callbacks into Kotlin
 * flows. connect builds the connection, connects, logs in, creates the chat manager and roster,
 * and then attaches listeners, in that order. The other methods act on those shared fields and
 * fail or do nothing while the fields are null. Incoming messages and contact presence are copied
 * into plain data classes keyed by bare JID and emitted on two shared flows from a single-threaded
 * scope. Connection state is published on a state flow that connect, disconnect and the connection
 * listener all write.
 */
package com.example.xmppclient.xmpp

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.PresenceEventListener
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterEntry
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.FullJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate

@Singleton
class XMPPConnectionManager @Inject constructor() {
    private val TAG = "XMPPConnectionManager"
    
    /**
     * Null until connect creates it, and each connect call replaces it; chatManager and roster are
     * taken from it in setupManagers.
     */
    private var connection: XMPPTCPConnection? = null
    private var chatManager: ChatManager? = null
    private var roster: Roster? = null
    
    /**
     * Listener work and state updates run on the IO dispatcher one at a time, in arrival order; the
     * scope is never cancelled, so it lives as long as this singleton.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    
    // Connection states
    enum class ConnectionState {
        // connect moves through CONNECTING, CONNECTED and AUTHENTICATED, or to ERROR on any
        // exception; the connection listener and disconnect set states again later.
        DISCONNECTED, CONNECTING, CONNECTED, AUTHENTICATED, ERROR
    }
    
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    
    // Message received
    data class ReceivedMessage(
        val from: String,
        val body: String,
        val timestamp: Long
    )
    
    /**
     * Every message reaches each collector once, in order; a slow collector makes emit wait rather
     * than lose one.
     */
    private val _messageReceived = MutableSharedFlow<ReceivedMessage?>(extraBufferCapacity = 64)
    val messageReceived: SharedFlow<ReceivedMessage?> = _messageReceived
    
    // Presence state
    data class PresenceUpdate(
        val jid: String,
        val status: String,
        val statusMessage: String?
    )
    
    /** Delivered like messages: every presence update, of every contact, once and in order. */
    private val _presenceChanged = MutableSharedFlow<PresenceUpdate?>(extraBufferCapacity = 64)
    val presenceChanged: SharedFlow<PresenceUpdate?> = _presenceChanged
    
    /**
     * Runs connect, login, setupManagers, setupListeners and reconnection setup in sequence. The
     * first exception stops the sequence, sets ERROR and returns false, so ERROR can follow an
     * already published CONNECTED, for example when login is refused. The port defaults to 5222.
     */
    suspend fun connect(
        username: String,
        password: String,
        server: String,
        port: Int = 5222
    ): Boolean {
        return try {
            _connectionState.value = ConnectionState.CONNECTING
            
            Log.d(TAG, "Attempting to connect to $server:$port with user $username")
            
            // The server string serves as both the XMPP domain and the TCP host. With security
            // mode required, a server that does not provide TLS makes connect throw, and the call
            // returns false.
            val config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(username, password)
                .setXmppDomain(server)
                .setHost(server)
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build()
            
            connection = XMPPTCPConnection(config)
            
            // Connect to server
            connection?.connect()
            _connectionState.value = ConnectionState.CONNECTED
            Log.d(TAG, "Connected to server")
            
            // Login
            connection?.login()
            _connectionState.value = ConnectionState.AUTHENTICATED
            Log.d(TAG, "Authenticated successfully")
            
            // Setup managers
            setupManagers()
            
            // Setup listeners
            setupListeners()
            
            // Enable automatic reconnection
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection()
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            _connectionState.value = ConnectionState.ERROR
            false
        }
    }
    
    /**
     * Must run after login and before setupListeners. Listeners attach to chatManager and roster
     * through safe calls, and would be skipped silently if these were still null.
     */
    private fun setupManagers() {
        connection?.let { conn ->
            // Setup chat manager
            chatManager = ChatManager.getInstanceFor(conn)
            
            // Setup roster
            roster = Roster.getInstanceFor(conn)
            // Blocks until the roster has loaded, so getRosterEntries called right after connect
            // returns the loaded entries.
            roster?.reloadAndWait()
        }
    }
    
    private fun setupListeners() {
        connection?.let { conn ->
            // Message listener
            chatManager?.addIncomingListener { from, message, chat ->
                scope.launch {
                    // Stanzas with a null body are dropped and never reach collectors.
                    if (message.body != null) {
                        // The resource is stripped, so a sender such as user@host/phone is
                        // reported as user@host.
                        val fromJid = from.asBareJid().toString()
                        // timestamp is the local arrival time in milliseconds, not a time carried
                        // by the stanza.
                        val receivedMessage = ReceivedMessage(
                            from = fromJid,
                            body = message.body,
                            timestamp = System.currentTimeMillis()
                        )
                        _messageReceived.emit(receivedMessage)
                        Log.d(TAG, "Message received from $fromJid: ${message.body}")
                    }
                }
            }
            
            // Presence listener
            roster?.addPresenceEventListener(object : PresenceEventListener {
                override fun presenceAvailable(address: FullJid?, presence: Presence?) {
                    scope.launch {
                        address?.let {
                            presence?.let { p ->
                                Log.d(TAG, "Presence available: $it - ${p.mode}")
                                // dnd maps to busy and away to away; every other mode, including
                                // xa, chat, available or null, maps to online. These are the same
                                // three strings setPresence accepts.
                                val status = when(p.mode) {
                                    Presence.Mode.dnd -> "busy"
                                    Presence.Mode.away -> "away"
                                    else -> "online"
                                }
                                // Each available resource of a contact is emitted separately under
                                // the same bare jid.
                                _presenceChanged.emit(PresenceUpdate(
                                    jid = it.asBareJid().toString(),
                                    status = status,
                                    statusMessage = p.status
                                ))
                            }
                        }
                    }
                }
                
                // Reported as offline even when the presence argument is null; only a null address
                // drops the event.
                override fun presenceUnavailable(address: FullJid?, presence: Presence?) {
                    scope.launch {
                        address?.let {
                            Log.d(TAG, "Presence unavailable: $it")
                            _presenceChanged.emit(PresenceUpdate(
                                jid = it.asBareJid().toString(),
                                status = "offline",
                                statusMessage = null
                            ))
                        }
                    }
                }
                
                // Errors and subscription changes are only logged and reach neither flow.
                override fun presenceError(address: Jid?, errorPresence: Presence?) {
                    Log.w(TAG, "Presence error for $address")
                }
                
                override fun presenceSubscribed(address: BareJid?, subscribedPresence: Presence?) {
                    Log.d(TAG, "Presence subscribed: $address")
                }
                
                override fun presenceUnsubscribed(address: BareJid?, unsubscribedPresence: Presence?) {
                    Log.d(TAG, "Presence unsubscribed: $address")
                }
            })
            
            // Connection listener
            conn.addConnectionListener(object : ConnectionListener {
                // Registered after the first connect and login have finished, so this callback and
                // authenticated below report later reconnections by ReconnectionManager, not the
                // initial ones.
                override fun connected(connection: XMPPConnection) {
                    Log.d(TAG, "Connection established")
                    // These writes run on Smack's thread rather than through scope, which is
                    // allowed for a StateFlow value.
                    _connectionState.value = ConnectionState.CONNECTED
                }

                override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
                    Log.d(TAG, "Authentication successful")
                    _connectionState.value = ConnectionState.AUTHENTICATED
                }
                
                override fun connectionClosed() {
                    Log.d(TAG, "Connection closed")
                    _connectionState.value = ConnectionState.DISCONNECTED
                }
                
                // Sets ERROR. With automatic reconnection enabled, a later reconnect moves the
                // state back through connected and authenticated above.
                override fun connectionClosedOnError(e: Exception) {
                    Log.e(TAG, "Connection closed on error", e)
                    _connectionState.value = ConnectionState.ERROR
                }
            })
        }
    }
    
    suspend fun sendMessage(toJid: String, messageBody: String): Boolean {
        return try {
            // An address that cannot be parsed throws here, and the catch turns that into false.
            val entityBare = JidCreate.entityBareFrom(toJid)
            // If connect() has not succeeded, chatManager is null and sending fails.
            val chat = checkNotNull(chatManager) { "Not connected" }.chatWith(entityBare)
            // Sent as type chat with only a body.
            val message = Message()
            message.body = messageBody
            message.type = Message.Type.chat
            chat.send(message)
            
            Log.d(TAG, "Message sent to $toJid: $messageBody")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send message to $toJid", e)
            false
        }
    }
    
    suspend fun addContact(jid: String, name: String): Boolean {
        return try {
            val entityBare = JidCreate.entityBareFrom(jid)
            // With a null roster, as before a successful connect(), adding fails; a null group list
            // adds the contact to no group.
            checkNotNull(roster) { "Not connected" }.createEntry(entityBare, name, null)
            Log.d(TAG, "Contact added: $jid")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add contact: $jid", e)
            false
        }
    }
    
    suspend fun removeContact(jid: String): Boolean {
        return try {
            val entityBare = JidCreate.entityBareFrom(jid)
            // When no entry matches, nothing is removed and the method still returns true.
            val entry = checkNotNull(roster) { "Not connected" }.getEntry(entityBare)
            if (entry != null) {
                roster?.removeEntry(entry)
            }
            Log.d(TAG, "Contact removed: $jid")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove contact: $jid", e)
            false
        }
    }
    
    /**
     * Always sends an available presence. Status strings other than online, away or busy leave
     * mode unset. Failures are logged, not returned. With a null connection nothing is sent, yet
     * the log still reports an update.
     */
    fun setPresence(status: String, statusMessage: String? = null) {
        try {
            val presence = Presence(Presence.Type.available)
            
            when (status) {
                "online" -> presence.mode = Presence.Mode.available
                "away" -> presence.mode = Presence.Mode.away
                "busy" -> presence.mode = Presence.Mode.dnd
            }
            
            // A null statusMessage leaves the status text off the stanza.
            statusMessage?.let { presence.status = it }
            
            connection?.sendStanza(presence)
            Log.d(TAG, "Presence updated: $status")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set presence", e)
        }
    }
    
    fun getRosterEntries(): List<RosterEntry> {
        // Returns a new list, empty before connect, so later roster changes don't alter what the
        // caller holds.
        return roster?.entries?.toList() ?: emptyList()
    }
    
    fun getCurrentUserJid(): String? {
        // Null until login has set the user; the resource part is dropped.
        return connection?.user?.asBareJid()?.toString()
    }
    
    /**
     * The state becomes DISCONNECTED even when no connection exists. If disconnect throws, the
     * state is left as it was.
     */
    fun disconnect() {
        try {
            connection?.disconnect()
            _connectionState.value = ConnectionState.DISCONNECTED
            Log.d(TAG, "Disconnected from server")
        } catch (e: Exception) {
            Log.e(TAG, "Error during disconnect", e)
        }
    }
    
    fun isConnected(): Boolean {
        // Both flags must be true, so a connected session that has not logged in counts as false,
        // as does a null connection.
        return connection?.isConnected == true && connection?.isAuthenticated == true
    }
}
