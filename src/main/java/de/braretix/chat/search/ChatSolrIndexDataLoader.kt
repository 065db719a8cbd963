/*
 * Gathers, inside one read-only transaction, what the search index needs of one chat: the chat,
 * its participant ids, the profiles and user groups behind those ids, and the requested messages.
 * Participant ids are split by type into profile ids and group ids, and each kind is resolved with
 * one batch lookup. Profiles come back sorted by full name and groups by name, so documents built
 * from them list names in a stable order.
 */
package de.braretix.chat.search

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/** Everything the index needs of one chat: the chat, its participants and the requested messages. */
data class ChatSolrIndexData(
    val chat: Chat,
    val participantIds: List<ParticipantId>,
    val profiles: List<Profile>,
    val userGroups: List<UserGroup>,
    val messages: Map<ChatMessageId, ChatMessage>,
)

@Service
class ChatSolrIndexDataLoader(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
) {
    /** Loads the chat with its participants and the given messages; null when the chat does not exist (any more). */
    @Transactional(readOnly = true)
    fun loadFullData(chatId: ChatId, messageIds: Set<ChatMessageId>): ChatSolrIndexData? {
        // A missing chat ends the load with null before any participant or message lookup runs.
        val chat = chatService.findById(chatId) ?: return null
        val participantIds = chatParticipantService.getParticipants(chatId).map { it.participantId }
        // Only ProfileId participants go into this lookup, deduplicated by the set; the values of
        // the returned map are then ordered by full name.
        val profiles = profileService.findByIds(participantIds.filterIsInstance<ProfileId>().toSet())
            .let { profilesById ->
                profilesById.values.sortedWith(ProfileFullNameComparator())
            }
        val userGroups = userGroupService.findByIds(participantIds.filterIsInstance<UserGroupId>().toSet())
            .values.sortedBy { it.name }
        // An empty id set skips the message query and yields an empty map.
        val messages = if (messageIds.isEmpty()) emptyMap() else chatMessageService.findByIds(messageIds)
        return ChatSolrIndexData(chat, participantIds, profiles, userGroups, messages)
    }
}
