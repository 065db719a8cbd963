package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatParticipantId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.persistence.model.DbChatParticipantId.Companion.toDbChatParticipantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

/**
 * A data class representing a chat participant in the chat.
 *
 * This data class is used to store the participant ID and permission type of a user participating in a chat.
 * It includes the chat ID, participant ID, and the permission type associated with the participant.
 *
 * @property chatId The unique ID of the chat in which the participant is involved.
 * @property participantId The unique ID of the participant.
 * @property permissionType The permission type of the participant in the chat, indicating their role or level of access.
 */
@Entity
@Table(name = "ChatParticipant")
@IdClass(DbChatParticipantId::class)
data class DbChatParticipant(
    @Id
    var chatId: UUID,
    @Id
    var participantId: String,
    @Enumerated(EnumType.STRING)
    var permissionType: PermissionType,
) : DbAuditModel() {

    /**
     * Unpacks the composite key so callers holding a DbChatParticipantId need not split it
     * themselves.
     */
    constructor(
        id: DbChatParticipantId,
        permissionType: PermissionType,
    ) : this(id.chatId, id.participantId, permissionType)

    /**
     * The primary constructor does not take the audit timestamps, so each conversion copies them
     * explicitly. Converting back to ChatParticipant throws IllegalStateException while either
     * timestamp is null.
     */
    companion object {
        /**
         * Converts a [ChatParticipant] instance to a [DbChatParticipant] instance.
         *
         * @return A new instance of [DbChatParticipant] with the `chatId` and `participantId` derived from the `id` of the
         * [ChatParticipant] object.
         */
        fun ChatParticipant.toDbChatParticipant() = DbChatParticipant(id.toDbChatParticipantId(), permissionType)
            .apply {
                // The label is required. Inside apply, an unqualified createdAt resolves to the
                // new entity, so the assignment would copy the field onto itself and lose the
                // source value.
                createdAt = this@toDbChatParticipant.createdAt
                updatedAt = this@toDbChatParticipant.updatedAt
            }

        /**
         * Converts a [DbChatParticipantDto] instance to a [DbChatParticipant] instance.
         *
         * @receiver The [DbChatParticipantDto] instance to be converted.
         *
         * @return A new instance of [DbChatParticipant] with the `chatId`, `participantId`, and `permissionType`
         * properties derived from the provided [DbChatParticipantDto].
         */
        fun DbChatParticipantDto.toDbChatParticipant() = DbChatParticipant(chatId, participantId, permissionType)
            .apply {
                // Same labelling rule as above. The DTO's timestamps are copied onto the new
                // entity rather than the entity's own fields being reassigned.
                createdAt = this@toDbChatParticipant.createdAt
                updatedAt = this@toDbChatParticipant.updatedAt
            }

        /**
         * Converts a [DbChatParticipant] instance to a [ChatParticipant] instance.
         *
         * @receiver The [DbChatParticipant] instance to be converted.
         *
         * @return A new instance of [ChatParticipant] with the `id` derived from `chatId` and `participantId`
         * properties of the provided [DbChatParticipant], along with the `permissionType`.
         */
        fun DbChatParticipant.toChatParticipant() = ChatParticipant(
            ChatParticipantId(ChatId(chatId), ParticipantId.fromCanonicalId(participantId)),
            permissionType,
            checkNotNull(createdAt),
            checkNotNull(updatedAt),
        )
    }
}
