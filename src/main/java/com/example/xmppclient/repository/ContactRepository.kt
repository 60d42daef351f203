/*
 * Stores a contact's latest presence in the contacts table. The write runs on the IO dispatcher,
 * so callers can use it from the main thread.
 */
package com.example.xmppclient.repository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.example.xmppclient.data.AppDatabase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactRepository @Inject constructor(private val database: AppDatabase) {

    /** Sets the contact's presence off the main thread, creating its row when the JID has none. */
    suspend fun updatePresence(jid: String, status: String, statusMessage: String?, lastSeen: Long?) {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put("jid", jid)
                put("status", status)
                put("statusMessage", statusMessage)
                put("lastSeen", lastSeen)
            }
            // With CONFLICT_REPLACE, an existing row for the JID is deleted and the new one is
            // inserted, so all four columns are overwritten. A null statusMessage or lastSeen
            // therefore clears the stored value.
            database.writableDatabase
                .insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
