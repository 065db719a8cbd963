/*
 * Identifies one profile within one chat; two values are equal only when both ids match.
 */
package de.braretix.chat.model

data class ChatProfileId(val chatId: ChatId, val profileId: ProfileId)
