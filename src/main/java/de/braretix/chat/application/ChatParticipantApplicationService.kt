/*
 * Manages who takes part in group chats: listing participants, replacing the participant set and
 * leaving a chat. Participants are profiles or user groups, each with a permission type. Changes
 * go through ChatParticipantService, which reports what was added and removed, and that change
 * drives the system messages recorded in the chat. Listing resolves profile and group names in
 * bulk and sorts the result by name. checkMayAddParticipants is shared with chat creation.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toUnknownProfileDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PeopleItemType
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.filterIsInstanceToSet
import de.braretix.chat.util.mapToSet
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatParticipantApplicationService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
) {
    @Transactional(readOnly = true)
    fun getParticipants(chatId: ChatId, authContext: AuthorizationContext): List<ParticipantDto> {
        authContext.checkReadChat(chatId)
        return toParticipantDtos(chatParticipantService.getParticipants(chatId))
    }

    @Transactional
    fun setParticipants(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
        authContext: AuthorizationContext,
    ): List<ParticipantDto> {
        // Temporary manage rights are accepted here as well as regular ones.
        authContext.checkManageOrTempManageChat(chatId)
        val chat = chatService.getById(chatId) as? MultiUserChat
            ?: throw ValidationException("The participants of a one-on-one chat cannot change")
        val currentParticipantIds = chatParticipantService.getParticipants(chatId).mapToSet { it.participantId }
        // Only newly added ids are checked; for example, with current {P1, G1} and requested {P1,
        // P2}, only {P2} must be readable.
        authContext.checkMayAddParticipants(participants.keys - currentParticipantIds)

        // participants is the full desired set, so current participants missing from it are
        // removed.
        val change = chatParticipantService.setParticipants(chat, participants)
        saveParticipantSystemMessages(chatId, authContext.profileId, change)
        return toParticipantDtos(chatParticipantService.getParticipants(chatId))
    }

    @Transactional
    fun leaveChat(chatId: ChatId, authContext: AuthorizationContext) {
        authContext.checkReadChat(chatId)
        val chat = chatService.getById(chatId) as? MultiUserChat
            ?: throw ValidationException("A one-on-one chat cannot be left")
        val participants = chatParticipantService.getParticipants(chatId)
        // Only a direct participant can leave; a caller who takes part only through a user group
        // gets a ValidationException.
        if (participants.none { it.participantId == authContext.profileId }) {
            throw ValidationException("${authContext.profileId} takes part in chat $chatId only through a user group")
        }
        val change = chatParticipantService.removeParticipant(chat, participants, authContext.profileId)
        saveParticipantSystemMessages(chatId, authContext.profileId, change)
    }

    private fun saveParticipantSystemMessages(
        chatId: ChatId,
        author: ProfileId,
        change: ChatParticipantService.ParticipantsChange,
    ) {
        if (change.addedParticipants.isNotEmpty()) {
            // Added and removed participants are recorded as separate system messages, and only
            // when their set is not empty.
            chatMessageService.saveSystemMessage(chatId, author, ChatMessagePayload.AddedToChat(change.addedParticipants))
        }
        if (change.removedParticipants.isNotEmpty()) {
            chatMessageService.saveSystemMessage(
                chatId,
                author,
                ChatMessagePayload.RemovedFromChat(
                    change.removedParticipants,
                    change.removedParticipants.filterIsInstanceToSet<ProfileId>() intersect change.profileIdsAfter,
                ),
            )
        }
    }

    private fun toParticipantDtos(participants: List<ChatParticipant>): List<ParticipantDto> {
        val participantIds = participants.mapToSet { it.participantId }
        val profiles = profileService.findByIds(participantIds.filterIsInstanceToSet<ProfileId>())
        val userGroupIds = participantIds.filterIsInstanceToSet<UserGroupId>()
        // The group lookup is skipped when there are no user groups.
        val userGroups = if (userGroupIds.isEmpty()) emptyMap() else userGroupService.findByIds(userGroupIds)
        return participants.map { participant ->
            when (val id = participant.participantId) {
                is ProfileId -> {
                    // A profile that is not found still gets a placeholder DTO and its full name.
                    val profile = profiles[id]?.toProfileDto() ?: id.toUnknownProfileDto()
                    ParticipantDto(id, PeopleItemType.PROFILE, profile.fullName, participant.permissionType, profile)
                }
                is UserGroupId ->
                    ParticipantDto(id, PeopleItemType.USER_GROUP, userGroups[id]?.name ?: "", participant.permissionType)
            }
        }.sortedBy { it.name }
    }
}

/**
 * Checks that the profiles to add may be read and the user groups to add may be used.
 */
internal fun AuthorizationContext.checkMayAddParticipants(participantIds: Set<ParticipantId>) {
    checkReadProfiles(participantIds.filterIsInstanceToSet<ProfileId>())
    // Each group id maps to whether the caller may interact with it; only the denied ids are kept.
    val deniedUserGroupIds = mayInteractWithUserGroups(participantIds.filterIsInstanceToSet<UserGroupId>())
        .filterValues { !it }.keys
    if (deniedUserGroupIds.isNotEmpty()) {
        // Every denied group is listed in one exception instead of failing on the first.
        throw NotAllowedException("$profileId may not add the user groups $deniedUserGroupIds")
    }
}
