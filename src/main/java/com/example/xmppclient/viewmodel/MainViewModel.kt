/*
 * Bridges the XMPP connection manager to local storage and screen state. On construction it starts
 * two coroutines in viewModelScope: one stores each incoming message as an unread received
 * Message, and the other passes each presence update to the contact repository. Both stop
 * collecting when that scope is cancelled. The manager's connection state is exposed unchanged,
 * alongside a flag for the add-contact dialog.
 */
package com.example.xmppclient.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xmppclient.data.entity.Message
import com.example.xmppclient.repository.ContactRepository
import com.example.xmppclient.repository.MessageRepository
import com.example.xmppclient.xmpp.XMPPConnectionManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel @Inject constructor(
    private val xmppManager: XMPPConnectionManager,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository
) : ViewModel() {
    
    val connectionState: StateFlow<XMPPConnectionManager.ConnectionState> = xmppManager.connectionState
    
    private val _showAddContactDialog = MutableStateFlow(false)
    /**
     * Read-only view of the dialog flag; only showAddContactDialog and hideAddContactDialog change
     * it.
     */
    val showAddContactDialog: StateFlow<Boolean> = _showAddContactDialog
    
    init {
        observeXMPPEvents()
    }
    
    private fun observeXMPPEvents() {
        // Observe messages
        viewModelScope.launch {
            // Null emissions are skipped by the let.
            xmppManager.messageReceived.collect { message ->
                message?.let {
                    // The recipient is read from the manager for each message, not once at
                    // startup.
                    val currentUser = xmppManager.getCurrentUserJid() ?: ""
                    val localMessage = Message(
                        from = it.from,
                        to = currentUser,
                        body = it.body,
                        timestamp = it.timestamp,
                        isSent = false,
                        isRead = false
                    )
                    messageRepository.insertMessage(localMessage)
                }
            }
        }
        
        // Observe presence
        viewModelScope.launch {
            xmppManager.presenceChanged.collect { presenceUpdate ->
                presenceUpdate?.let {
                    contactRepository.updatePresence(
                        it.jid,
                        it.status,
                        it.statusMessage,
                        if (it.status == "offline") System.currentTimeMillis() else null
                    )
                }
            }
        }
    }
    
    fun showAddContactDialog() {
        _showAddContactDialog.value = true
    }

    fun hideAddContactDialog() {
        _showAddContactDialog.value = false
    }
    
    fun logout() {
        xmppManager.disconnect()
    }
}
