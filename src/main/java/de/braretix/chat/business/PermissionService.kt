package de.braretix.chat.business

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.util.mapToSet
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.model.Role
import org.springframework.stereotype.Service

/**
 * Publishes each chat as permission item (child of its tenant) with its participants' roles to the permission service.
 */
@Service
class PermissionService(
    private val permissionItemKafkaProducer: PermissionItemKafkaProducer,
    private val multiRoleAssignmentKafkaProducer: MultiRoleAssignmentKafkaProducer,
) {
    fun publishPermissions(chat: Chat, participants: Collection<ChatParticipant>) {
        val itemId = chat.id.toPermissionItemId()
        permissionItemKafkaProducer.sendItem(itemId, chat.tenantId.toPermissionItemId())
        multiRoleAssignmentKafkaProducer.sendAssignments(
            itemId,
            participants.groupBy { Role.itemRole(it.permissionType.name, itemId) }
                .mapValues { (_, roleParticipants) -> roleParticipants.mapToSet { it.participantId.toCanonicalId() } },
        )
    }

    fun removePermissionsForDeletedChat(chatId: ChatId) {
        val itemId = chatId.toPermissionItemId()
        multiRoleAssignmentKafkaProducer.sendAssignments(itemId, emptyMap())
        permissionItemKafkaProducer.deleteItem(itemId)
    }
}
