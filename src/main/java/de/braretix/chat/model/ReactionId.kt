/*
 * Key of a reaction: the message it is on and its author.
 */
package de.braretix.chat.model

data class ReactionId(val chatMessageId: ChatMessageId, val authorId: ProfileId)
