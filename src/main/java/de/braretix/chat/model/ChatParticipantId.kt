/*
 * Identifies one participant within one chat; equality and hashing use both ids.
 */
package de.braretix.chat.model

data class ChatParticipantId(val chatId: ChatId, val participantId: ParticipantId)
