package de.braretix.chat.authorization

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.mapToSet
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.JustPermissionRequestConnector
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * Role checks through the permission service; chat checks from the chat's participants (directly or through the
 * profile's user groups), MANAGER ⊃ WRITER ⊃ READER.
 */
@Service
class AuthorizationService(
    // resolved late: RestConfiguration, the Jackson customizer, needs this service, while the connector's
    // RestTemplateBuilder and the JPA converters need Jackson
    private val permissionRequestConnector: ObjectProvider<JustPermissionRequestConnector>,
    @Lazy private val chatService: ChatService,
    @Lazy private val chatParticipantService: ChatParticipantService,
) {
    fun hasRoles(roles: Set<Role>, profileId: ProfileId): Map<Role, AuthorizationResult> =
        permissionRequestConnector.getObject().checkRoles(profileId.toRole(), roles)

    /** Whether the profile holds every one of the [actions] on each item. */
    fun <T : PermissionRole> mayAll(items: Set<T>, actions: Set<PermissionAction>, profileId: ProfileId): Map<T, Boolean> {
        val rolesByItem = items.associateWith { item -> actions.mapToSet { item.toActionRole(it) } }
        val results = hasRoles(rolesByItem.values.flatten().toSet(), profileId)
        return rolesByItem.mapValues { (_, roles) -> roles.all { results[it] == AuthorizationResult.OK } }
    }

    fun checkChatPermission(chatId: ChatId, profileId: ProfileId, permissionType: PermissionType) {
        val ownPermission = getOwnPermission(chatId, profileId)
        if (ownPermission == null || ownPermission < permissionType) {
            throw NotAllowedException("$profileId is not $permissionType of chat $chatId")
        }
    }

    /** Managers, and while the chat has no manager its writers (or anybody, if it has no writer either). */
    fun checkManageOrTempManageChat(chatId: ChatId, profileId: ProfileId) {
        val ownPermission = getOwnPermission(chatId, profileId)
            ?: throw NotAllowedException("$profileId takes no part in chat $chatId")
        if (ownPermission == PermissionType.MANAGER) {
            return
        }
        val permissions = chatParticipantService.getParticipants(chatId).map { it.permissionType }
        val hasManager = permissions.any { it == PermissionType.MANAGER }
        val hasWriter = permissions.any { it >= PermissionType.WRITER }
        if (hasManager || (ownPermission < PermissionType.WRITER && hasWriter)) {
            throw NotAllowedException("$profileId may not manage chat $chatId")
        }
    }

    /** Chats that do not exist or are marked for deletion give false. */
    fun hasPermissionForChats(chatIds: Set<ChatId>, profileId: ProfileId, permissionType: PermissionType): Map<ChatId, Boolean> {
        if (chatIds.isEmpty()) {
            return emptyMap()
        }
        val existingChatIds = chatService.findByIds(chatIds).mapToSet { it.id }
        val ownPermissions = chatParticipantService.getPermissionTypes(existingChatIds, profileId)
        return chatIds.associateWith { chatId -> ownPermissions[chatId]?.let { it >= permissionType } ?: false }
    }

    private fun getOwnPermission(chatId: ChatId, profileId: ProfileId): PermissionType? {
        chatService.getById(chatId)
        return chatParticipantService.getPermissionTypes(setOf(chatId), profileId)[chatId]
    }
}
