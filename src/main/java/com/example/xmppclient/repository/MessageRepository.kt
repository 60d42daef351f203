/*
 * Turns a Message into a row of the messages table, on the IO dispatcher, and returns the new row
 * id.
 */
package com.example.xmppclient.repository

import android.content.ContentValues
import com.example.xmppclient.data.AppDatabase
import com.example.xmppclient.data.entity.Message
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageRepository @Inject constructor(private val database: AppDatabase) {

    /** Stores one message off the main thread and returns its row id. */
    suspend fun insertMessage(message: Message): Long = withContext(Dispatchers.IO) {
        // id is left out so the AUTOINCREMENT column assigns it; the Message's own id is ignored.
        val values = ContentValues().apply {
            put("fromJid", message.from)
            put("toJid", message.to)
            put("body", message.body)
            put("timestamp", message.timestamp)
            // Booleans go into INTEGER columns as 1 or 0.
            put("isSent", message.isSent)
            put("isRead", message.isRead)
        }
        // insertOrThrow raises SQLException on a failed insert instead of returning -1.
        database.writableDatabase.insertOrThrow("messages", null, values)
    }
}
