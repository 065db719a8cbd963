package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.Diff
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipant.Companion.toChatParticipant
import de.braretix.chat.persistence.model.DbChatParticipantId.Companion.toDbChatParticipantId
import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.filterIsInstanceToSet
import de.braretix.chat.util.mapToSet
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatParticipantService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val removedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val userGroupService: UserGroupService,
    private val permissionService: PermissionService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {
    /**
     * What [setParticipants] changed: participants as given, profiles effective (user groups expanded to their members).
     */
    data class ParticipantsChange(
        val addedParticipants: Set<ParticipantId>,
        val removedParticipants: Set<ParticipantId>,
        val addedProfileIds: Set<ProfileId>,
        val removedProfileIds: Set<ProfileId>,
        val profileIdsAfter: Set<ProfileId>,
    )

    fun findOneOnOneChatIdsByProfileId(profileId: ProfileId): Iterable<ChatId> =
        chatParticipantRepository.findChatIdsByParticipantIdAndType(profileId.toCanonicalId(), ChatType.ONE_ON_ONE)
            .map { ChatId(it) }

    /** The one-on-one chat, not marked for deletion, of the two profiles. */
    fun findOneOnOneChatId(profileId: ProfileId, otherProfileId: ProfileId): ChatId? =
        chatParticipantRepository.findNotDeletedChatIdsByParticipantIdsAndType(
            profileId.toCanonicalId(), otherProfileId.toCanonicalId(), ChatType.ONE_ON_ONE,
        ).firstOrNull()?.let { ChatId(it) }

    fun getParticipants(chatId: ChatId): List<ChatParticipant> =
        chatParticipantRepository.findByChatId(chatId.value).map { it.toChatParticipant() }

    fun getParticipants(chatIds: Set<ChatId>): Map<ChatId, List<ChatParticipant>> =
        chatParticipantRepository.findByChatIds(chatIds.map { it.value }).map { it.toChatParticipant() }
            .groupBy { it.chatId }

    /** Profiles taking part in the chat, directly or as members of a participating user group. */
    fun getProfileIdsOfChat(chatId: ChatId): Set<ProfileId> = toProfileIds(getParticipants(chatId).mapToSet { it.participantId })

    /** Chats not marked for deletion in which the profile takes part, directly or through a user group. */
    fun getChatIdsOfProfile(profileId: ProfileId): Set<ChatId> =
        chatParticipantRepository.findNotDeletedChatIdsByParticipantIds(
            getParticipantIdsOfProfile(profileId).map { it.toCanonicalId() },
        ).mapToSet { ChatId(it) }

    /** The profile itself and its user groups. */
    fun getParticipantIdsOfProfile(profileId: ProfileId): Set<ParticipantId> =
        setOf<ParticipantId>(profileId) + userGroupService.getUserGroupIdsByProfileId(profileId)

    /**
     * The highest permission the profile has in each of the chats, directly or through its user groups; chats in which
     * it takes no part are missing.
     */
    fun getPermissionTypes(chatIds: Set<ChatId>, profileId: ProfileId): Map<ChatId, PermissionType> =
        chatParticipantRepository.findByChatIdsAndParticipantIds(
            chatIds.map { it.value },
            getParticipantIdsOfProfile(profileId).map { it.toCanonicalId() },
        ).groupBy { ChatId(it.chatId) }
            .mapValues { (_, participants) -> participants.maxOf { it.permissionType } }

    /** Sets the chat's [participants] without [participantId]. */
    @Transactional
    fun removeParticipant(chat: Chat, participants: List<ChatParticipant>, participantId: ParticipantId): ParticipantsChange =
        setParticipants(chat, participants.filter { it.participantId != participantId }.associate { it.participantId to it.permissionType })

    /**
     * Replaces the participants of the chat with [participants], publishes [ChatParticipantsChangedEvent] and the chat's
     * permissions, and keeps removed profiles for the mobile sync.
     */
    @Transactional
    fun setParticipants(chat: Chat, participants: Map<ParticipantId, PermissionType>): ParticipantsChange {
        val currentDbParticipants = chatParticipantRepository.findByChatId(chat.id.value)
        val current = currentDbParticipants.map { it.toChatParticipant() }
        val wanted = participants.map { (participantId, permissionType) ->
            ChatParticipant(ChatParticipantId(chat.id, participantId), permissionType, chat.updatedAt, chat.updatedAt)
        }
        val diff = Diff(current, wanted, { participantId }, { permissionType })
        val profileIdsBefore = toProfileIds(current.mapToSet { it.participantId })
        val profileIdsAfter = toProfileIds(participants.keys)
        val change = ParticipantsChange(
            addedParticipants = diff.added.mapToSet { it.participantId },
            removedParticipants = diff.removed.mapToSet { it.participantId },
            addedProfileIds = profileIdsAfter - profileIdsBefore,
            removedProfileIds = profileIdsBefore - profileIdsAfter,
            profileIdsAfter = profileIdsAfter,
        )
        if (!diff.hasChanges) {
            return change
        }

        chatParticipantRepository.deleteAllById(diff.removed.map { it.id.toDbChatParticipantId() })
        val currentDbParticipantsById = currentDbParticipants.associateBy { ParticipantId.fromCanonicalId(it.participantId) }
        chatParticipantRepository.saveAll(
            diff.modified.map { currentDbParticipantsById.getValue(it.participantId).apply { permissionType = it.permissionType } } +
                diff.added.map { DbChatParticipant(it.id.toDbChatParticipantId(), it.permissionType) }
        )
        change.addedProfileIds.forEach { profileId ->
            removedParticipantProfileForSyncRepository.deleteAll(
                removedParticipantProfileForSyncRepository.findByChatIdAndProfileId(chat.id.value, profileId.toCanonicalId())
            )
        }
        removedParticipantProfileForSyncRepository.saveAll(change.removedProfileIds.map {
            DbRemovedParticipantProfileForSync(profileId = it.toCanonicalId(), chatId = chat.id.value)
        })

        val participantsAfter = (diff.unmodified + diff.modified + diff.added).toList()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ChatParticipantsChangedEvent(this, chat.id, change.addedProfileIds, change.removedProfileIds)
            )
            permissionService.publishPermissions(chat, participantsAfter)
        }
        return change
    }

    private fun toProfileIds(participantIds: Set<ParticipantId>): Set<ProfileId> {
        val userGroupIds = participantIds.filterIsInstanceToSet<UserGroupId>()
        val members = if (userGroupIds.isEmpty()) emptyMap() else userGroupService.getMembers(userGroupIds)
        return participantIds.filterIsInstanceToSet<ProfileId>() + members.values.flatten()
    }
}
