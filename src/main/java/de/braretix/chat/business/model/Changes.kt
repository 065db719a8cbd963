/*
 * Bundles one batch of changes as lists of updated chats, messages, cited messages, reactions,
 * profiles, user groups and settings, plus sets of deleted chat and reaction ids; every field
 * defaults to empty, so callers fill only what changed.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ReactionId

data class Changes(
    val updatedChats: List<Chat> = emptyList(),
    val updatedMessages: List<ChatMessage> = emptyList(),
    val updatedCitedMessages: List<ChatMessage> = emptyList(),
    val updatedReactions: List<ChatMessageReaction> = emptyList(),
    val updatedProfiles: List<Profile> = emptyList(),
    val updatedUserGroups: List<UserGroup> = emptyList(),
    val updatedChatSettings: List<ChatSettings> = emptyList(),
    val deletedChatIds: Set<ChatId> = emptySet(),
    val deletedReactions: Set<ReactionId> = emptySet(),
)
