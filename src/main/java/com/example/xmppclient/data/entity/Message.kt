package com.example.xmppclient.data.entity

/** A chat message as kept in the messages table; id is assigned by the database on insert. */
data class Message(
    val id: Long = 0,
    val from: String,
    val to: String,
    val body: String,
    val timestamp: Long,
    val isSent: Boolean,
    val isRead: Boolean
)
