/*
 * Plain value record of one captured notification, with equality and copy generated by the data
 * class.
 */
package com.beldator.mobile

data class CapturedNotification(
    val id: String,
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val timestamp: Long,
    val canReply: Boolean,
)
