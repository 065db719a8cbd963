/*
 * Defines the closed set of event payloads a chat message can carry: membership changes, chat
 * creation, title and icon changes, and deletion of a person or user group. Jackson writes each
 * payload's registered type name beside its fields and reads it back to pick the subtype, so these
 * names must match any stored JSON.
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    JsonSubTypes.Type(value = ChatMessagePayload.AddedToChat::class, name = "AddedToChat"),
    JsonSubTypes.Type(
        value = ChatMessagePayload.RemovedFromChat::class, name = "RemovedFromChat"
    ),
    JsonSubTypes.Type(value = ChatMessagePayload.ChatCreated::class, name = "ChatCreated"),
    JsonSubTypes.Type(value = ChatMessagePayload.ChatTitleChanged::class, name = "ChatTitleChanged"),
    JsonSubTypes.Type(value = ChatMessagePayload.ChatIconChanged::class, name = "ChatIconChanged"),
    JsonSubTypes.Type(value = ChatMessagePayload.PersonDeleted::class, name = "PersonDeleted"),
    JsonSubTypes.Type(value = ChatMessagePayload.UserGroupDeleted::class, name = "UserGroupDeleted"),
)
sealed interface ChatMessagePayload {
    data class AddedToChat(val participants: Set<ParticipantId>) : ChatMessagePayload

    data class RemovedFromChat(
        val participants: Set<ParticipantId>,
        val removedProfileIdsStayingInUserGroups: Set<ProfileId>,
    ) : ChatMessagePayload

    data class ChatCreated(val title: String) : ChatMessagePayload
    data class ChatTitleChanged(val oldTitle: String, val newTitle: String) : ChatMessagePayload
    /**
     * Has no fields, so only its type name is written to JSON.
     */
    data object ChatIconChanged : ChatMessagePayload
    data class PersonDeleted(val profileId: ProfileId) : ChatMessagePayload
    data class UserGroupDeleted(val userGroupId: UserGroupId) : ChatMessagePayload
}
