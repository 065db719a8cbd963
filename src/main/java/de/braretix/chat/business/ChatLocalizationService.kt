/*
 * Turns chat messages into display text for one locale. The batch localize collects every
 * participant id named by system messages and loads the profiles and user groups once. It wraps
 * them with the locale in a DisplayNames helper, then words each message: user messages keep their
 * stored text, and deleted and system messages are worded through message-bundle keys with names
 * as arguments. The single-message variant goes through the same batch path.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.filterIsInstanceToSet
import de.braretix.chat.util.flatMapToSet
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service
import java.util.Locale

/**
 * Gives the text of chat messages in a reader's locale: user messages keep their text, system and deleted
 * messages are worded by the message bundle.
 */
@Service
class ChatLocalizationService(
    private val resourceBundle: ResourceBundleMessageSource,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
) {
    /**
     * Bundle keys; the argument order each key's text receives is fixed in localizeSystemMessage,
     * e.g. CHAT_TITLE_CHANGED gets author, old title, new title in that order.
     */
    companion object {
        const val DELETED_MESSAGE = "chat.message.deleted"
        const val CHAT_CREATED = "chat.systemMessage.chatCreated"
        const val ADDED_TO_CHAT = "chat.systemMessage.addedToChat"
        const val REMOVED_FROM_CHAT = "chat.systemMessage.removedFromChat"
        const val LEFT_CHAT = "chat.systemMessage.leftChat"
        const val CHAT_TITLE_CHANGED = "chat.systemMessage.chatTitleChanged"
        const val CHAT_ICON_CHANGED = "chat.systemMessage.chatIconChanged"
        const val PERSON_DELETED = "chat.systemMessage.personDeleted"
        const val USER_GROUP_DELETED = "chat.systemMessage.userGroupDeleted"
        const val UNKNOWN_PARTICIPANT = "chat.systemMessage.unknownParticipant"
    }

    /**
     * Goes through the batch path, so even one system message costs at most one profile load and
     * one user-group load.
     */
    fun localize(message: ChatMessage, locale: Locale): String? = localize(listOf(message), locale)[message.id]

    fun localize(messages: Collection<ChatMessage>, locale: Locale): Map<ChatMessageId, String?> {
        val systemMessages = messages.filterIsInstance<SystemMessage>()
        // Only system messages name participants; participantIds also adds each author, so every
        // name that localizeSystemMessage needs is loaded here.
        val participantIds = systemMessages.flatMapToSet { it.participantIds() }
        val profileIds = participantIds.filterIsInstanceToSet<ProfileId>()
        val userGroupIds = participantIds.filterIsInstanceToSet<UserGroupId>()
        // An empty id set skips its service call and yields an empty map, so names.of then falls
        // back to the unknown-participant text.
        val names = DisplayNames(
            profiles = if (profileIds.isEmpty()) emptyMap() else profileService.findByIds(profileIds),
            userGroups = if (userGroupIds.isEmpty()) emptyMap() else userGroupService.findByIds(userGroupIds),
            locale = locale,
        )
        // Keyed by message id; if two messages share an id, the later one's text wins.
        return messages.associate { message ->
            message.id to when (message) {
                is UserMessage -> message.message
                is DeletedMessage -> text(DELETED_MESSAGE, locale)
                is SystemMessage -> localizeSystemMessage(message, names)
            }
        }
    }

    private fun localizeSystemMessage(message: SystemMessage, names: DisplayNames): String {
        // The author is resolved for every payload, even for PersonDeleted and UserGroupDeleted,
        // whose text does not use it.
        val author = names.of(message.author)
        return when (val payload = message.payload) {
            is ChatMessagePayload.ChatCreated -> text(CHAT_CREATED, names.locale, author, payload.title)
            is ChatMessagePayload.AddedToChat ->
                text(ADDED_TO_CHAT, names.locale, author, localizeDisplayNames(payload.participants, names))
            is ChatMessagePayload.RemovedFromChat ->
                if (payload.participants == setOf(message.author)) {
                    // Removal of exactly the author alone reads as leaving: author P removing {P}
                    // gives LEFT_CHAT, while removing {P, Q} gives REMOVED_FROM_CHAT with both
                    // names.
                    text(LEFT_CHAT, names.locale, author)
                } else {
                    text(REMOVED_FROM_CHAT, names.locale, author, localizeDisplayNames(payload.participants, names))
                }
            is ChatMessagePayload.ChatTitleChanged ->
                text(CHAT_TITLE_CHANGED, names.locale, author, payload.oldTitle, payload.newTitle)
            is ChatMessagePayload.ChatIconChanged -> text(CHAT_ICON_CHANGED, names.locale, author)
            is ChatMessagePayload.PersonDeleted -> text(PERSON_DELETED, names.locale, names.of(payload.profileId))
            is ChatMessagePayload.UserGroupDeleted ->
                text(USER_GROUP_DELETED, names.locale, names.of(payload.userGroupId))
        }
    }

    /** Names of the participants, user groups first, each kind in a stable order. */
    private fun localizeDisplayNames(participantIds: Set<ParticipantId>, names: DisplayNames): String {
        // Groups come before profiles, each sorted by its comparator, so the text does not depend
        // on set iteration order; e.g. {profile A, group G} reads "G's name, A's name".
        val userGroupNames = participantIds.filterIsInstance<UserGroupId>()
            .sortedWith(UserGroupIdComparator())
            .map { names.of(it) }
        val profileNames = participantIds.filterIsInstance<ProfileId>()
            .sortedWith(ProfileIdComparator())
            .map { names.of(it) }
        // An empty participant set gives an empty string in the bundle text.
        return (userGroupNames + profileNames).joinToString(", ")
    }

    /**
     * Must cover every id that localizeSystemMessage passes to names.of, or those names come out
     * as the unknown-participant text.
     */
    private fun SystemMessage.participantIds(): Set<ParticipantId> =
        when (val payload = payload) {
            is ChatMessagePayload.AddedToChat -> payload.participants
            is ChatMessagePayload.RemovedFromChat -> payload.participants
            is ChatMessagePayload.PersonDeleted -> setOf(payload.profileId)
            is ChatMessagePayload.UserGroupDeleted -> setOf(payload.userGroupId)
            else -> emptySet()
        } + author

    /**
     * The vararg array is handed on as the bundle arguments and filled into the key's placeholders
     * in order.
     */
    private fun text(key: String, locale: Locale, vararg args: String): String =
        resourceBundle.getMessage(key, args, locale)

    /**
     * Declared inner so that of can reach the enclosing service's text for its fallback.
     */
    private inner class DisplayNames(
        val profiles: Map<ProfileId, Profile>,
        val userGroups: Map<UserGroupId, UserGroup>,
        val locale: Locale,
    ) {
        // A missing profile and a blank full name both fall back to the unknown-participant text.
        fun of(profileId: ProfileId): String =
            profiles[profileId]?.fullName?.takeIf { it.isNotBlank() } ?: text(UNKNOWN_PARTICIPANT, locale)

        // Only a missing group falls back; a blank group name is returned as it is.
        fun of(userGroupId: UserGroupId): String =
            userGroups[userGroupId]?.name ?: text(UNKNOWN_PARTICIPANT, locale)
    }
}
