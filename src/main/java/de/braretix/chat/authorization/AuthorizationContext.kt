/*
 * Binds one caller's profile, tenant and locale to an AuthorizationService and offers two kinds of
 * permission calls. The check methods return nothing on success and throw on denial. The may
 * methods return a boolean per requested id. Role-based checks turn each PermissionRole into a
 * Role for an action, send all roles to hasRoles in one batch, and then map every result to
 * success or an exception. Chat-level checks and queries go straight to the service with a
 * PermissionType. toMultiUserChatsAllowedActions merges the manage and write answers into one
 * AllowedActions per chat.
 */
package de.braretix.chat.authorization

import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.slf4j.LoggerFactory
import java.util.Locale

class AuthorizationContext(
    val profileId: ProfileId,
    val tenantId: TenantId,
    val locale: Locale,
    private val authService: AuthorizationService,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(AuthorizationContext::class.java)

        /**
         * Lowercasing with Locale.ENGLISH keeps the id independent of the default locale. For
         * example, a tenant value of 42 gives "APP,chat_42".
         */
        fun chatAppItemId(tenantId: TenantId) =
            "APP," + ("CHAT".lowercase(Locale.ENGLISH) + "_" + tenantId.value)
    }

    fun checkCreateOneOnOneChat() {
        check(setOf(Role.itemRole("CHAT_CREATE_ONE_TO_ONE", chatAppItemId(tenantId))))
    }

    fun checkCreateGroupChat() {
        check(setOf(Role.itemRole("CHAT_CREATE_MANY_TO_MANY", chatAppItemId(tenantId))))
    }

    fun checkRestoreChats() {
        // The tenant itself is checked as a PermissionRole for the MANAGE action.
        check(setOf(tenantId), PermissionAction.MANAGE)
    }

    /**
     * This parameter shadows the field: it is the profile being read, while the subject of the
     * check is still the context's own profileId.
     */
    fun checkReadProfile(profileId: ProfileId) {
        checkReadProfiles(setOf(profileId))
    }

    fun checkReadProfiles(profileIds: Set<ProfileId>) {
        check(profileIds, PermissionAction.READ)
    }

    /**
     * Unlike checkReadProfiles, this never throws; the caller reads the allowed flag per profile
     * from the map.
     */
    fun mayReadProfiles(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> {
        return authService.mayAll(profileIds, setOf(PermissionAction.READ), profileId)
    }

    fun mayInteractWithUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Boolean> {
        return authService.mayAll(userGroupIds, setOf(PermissionAction.USE, PermissionAction.READ), profileId)
    }

    fun checkReadChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.READER)
    }

    fun checkWriteChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.WRITER)
    }

    fun checkManageChat(chatId: ChatId) {
        authService.checkChatPermission(chatId, profileId, PermissionType.MANAGER)
    }

    fun checkManageOrTempManageChat(chatId: ChatId) {
        authService.checkManageOrTempManageChat(chatId, profileId)
    }

    fun mayManageChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.MANAGER)
    }

    fun mayWriteChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.WRITER)
    }

    fun mayReadChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> {
        return authService.hasPermissionForChats(chatIds, profileId, PermissionType.READER)
    }

    /**
     * With both sets empty, editParticipantsNoManager comes out false for every chat.
     */
    fun toMultiUserChatsAllowedActionsWithoutTemporaryPermissions(
        multiUserChatIds: Set<ChatId>,
    ): Map<ChatId, AllowedActions> {
        return toMultiUserChatsAllowedActions(
            multiUserChatIds = multiUserChatIds,
            chatsWithoutWriter = setOf(),
            chatsWithoutManager = setOf(),
        )
    }

    fun toMultiUserChatsAllowedActions(
        multiUserChatIds: Set<ChatId>,
        chatsWithoutWriter: Set<ChatId>,
        chatsWithoutManager: Set<ChatId>,
    ): Map<ChatId, AllowedActions> {
        // Two batch calls, one per permission type, instead of one call per chat.
        val mayManage = mayManageChats(multiUserChatIds)
        val mayWrite = mayWriteChats(multiUserChatIds)

        return multiUserChatIds.associateWith { chatId ->
            val mayManageChat = mayManage[chatId] ?: false
            val mayWriteChat = mayWrite[chatId] ?: false

            AllowedActions(
                editParticipants = mayManageChat,
                editParticipantsNoManager =
                chatsWithoutManager.contains(chatId) && (chatsWithoutWriter.contains(chatId) || mayWriteChat),
                editTitle = mayManageChat,
                editIcon = mayManageChat,
                deleteChat = mayManageChat,
                postMessage = mayWriteChat,
            )
        }
    }

    private fun check(itemsToCheck: Set<PermissionRole>, permissionAction: PermissionAction) {
        // An empty set returns early, so the service is never asked about zero roles.
        if (itemsToCheck.isEmpty()) {
            return
        }

        // toSet removes duplicate roles that map to the same action role.
        val rolesToCheck: Set<Role> =
            itemsToCheck.map { item -> item.toActionRole(permissionAction) }.toSet<Role>()

        check(rolesToCheck)
    }

    private fun check(rolesToCheck: Set<Role>) {
        val authResults =
            authService.hasRoles(rolesToCheck, profileId)
        // The first result that is not OK throws, so the roles after it go unexamined.
        for ((role, authResult) in authResults) {
            checkAuthorizationResult(role, authResult)
        }
    }

    private fun checkAuthorizationResult(checkedRole: Role, authResult: AuthorizationResult) {
        when (authResult) {
            AuthorizationResult.OK -> {
                return
            }
            AuthorizationResult.NOT_FOUND -> {
                // The guard skips building the message string when debug logging is off.
                if (LOG.isDebugEnabled)
                    LOG.debug("$checkedRole does not exist")
                throw NotFoundException("Failed permission check on $checkedRole")
            }
            AuthorizationResult.NOT_ALLOWED -> {
                if (LOG.isDebugEnabled)
                    LOG.debug("$profileId is not allowed to $checkedRole")
                throw NotAllowedException("Failed permission check on $checkedRole")
            }
        }
    }
}
