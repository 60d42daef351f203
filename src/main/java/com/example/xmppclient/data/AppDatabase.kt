/*
 * Creates the two tables the first time the database is opened, at schema version 1. messages gets
 * an automatically assigned id, and contacts is keyed by jid, so writing the same JID again
 * replaces its row. onUpgrade is empty.
 */
package com.example.xmppclient.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's SQLite database: stored messages, and contacts' presence keyed by bare JID. */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "xmppclient.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, fromJid TEXT NOT NULL, " +
                "toJid TEXT NOT NULL, body TEXT NOT NULL, timestamp INTEGER NOT NULL, " +
                "isSent INTEGER NOT NULL, isRead INTEGER NOT NULL)"
        )
        // jid is the primary key, so there is at most one presence row per bare JID.
        db.execSQL(
            "CREATE TABLE contacts (jid TEXT PRIMARY KEY, status TEXT NOT NULL, " +
                "statusMessage TEXT, lastSeen INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
