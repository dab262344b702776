/*
 * Immutable chat message record: id, sender account id, text and send time.
 */
package de.lanveria.untamednaturechallengeapp

data class ChatMessage(val id: String, val senderId: String, val text: String, val sentAt: Long)
