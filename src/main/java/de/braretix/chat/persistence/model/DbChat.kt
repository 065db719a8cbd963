/*
 * Converts chats between the business model and a JPA entity stored in table "Chat". toDbChat
 * flattens either chat subtype into one row, writing null title and icon for one-on-one chats.
 * toChat rebuilds the subtype chosen by the stored type column, so a row written by toDbChat reads
 * back as the same kind of chat.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.ChatType.Companion.type
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.Instant
import java.util.UUID

/**
 * The type column holds the enum constant's name, so renaming a ChatType constant stops existing
 * rows from loading.
 */
@Entity
@Table(name = "Chat")
data class DbChat(
    @Id
    var id: UUID,
    var title: String?,
    @Enumerated(EnumType.STRING)
    var type: ChatType,
    var tenantId: UUID,
    var lastMessageId: UUID?,
    var iconId: UUID?,
    var sortDate: Instant,
    var syncDate: Instant,
) : DbAuditModel() {
    companion object {
        fun Chat.toDbChat(): DbChat {
            val dbChat = DbChat(
                id = this.id.value,
                title = this.getTitle(),
                type = this.type,
                tenantId = this.tenantId.value,
                lastMessageId = this.lastMessageId?.value,
                iconId = this.getIconId()?.value,
                sortDate = this.sortDate,
                syncDate = this.syncDate,
            )
            // The audit timestamps are not constructor parameters, so they are copied after
            // construction.
            dbChat.createdAt = this.createdAt
            dbChat.updatedAt = this.updatedAt
            return dbChat
        }

        /**
         * This throws IllegalStateException if either audit timestamp is null. A ONE_ON_ONE row's
         * title and iconId are ignored.
         */
        fun DbChat.toChat(): Chat = when (this.type) {
            ChatType.ONE_ON_ONE -> OneOnOneChat(
                id = ChatId(this.id),
                tenantId = TenantId(this.tenantId),
                lastMessageId = this.lastMessageId?.let(::ChatMessageId),
                sortDate = this.sortDate,
                syncDate = this.syncDate,
                createdAt = checkNotNull(this.createdAt),
                updatedAt = checkNotNull(this.updatedAt),
            )

            // A multi-user row must have a non-null title, or checkNotNull throws. A null iconId
            // stays null.
            ChatType.MULTI_USER_CHAT -> MultiUserChat(
                id = ChatId(this.id),
                title = checkNotNull(this.title),
                tenantId = TenantId(this.tenantId),
                lastMessageId = this.lastMessageId?.let(::ChatMessageId),
                sortDate = this.sortDate,
                syncDate = this.syncDate,
                iconId = this.iconId?.let(::DriveDocumentId),
                createdAt = checkNotNull(this.createdAt),
                updatedAt = checkNotNull(this.updatedAt),
            )
        }

        /**
         * One-on-one chats carry no title, so null is persisted for them.
         */
        private fun Chat.getTitle(): String? = when (this) {
            is OneOnOneChat -> null
            is MultiUserChat -> title
        }

        private fun Chat.getIconId(): DriveDocumentId? = when (this) {
            is OneOnOneChat -> null
            is MultiUserChat -> iconId
        }
    }
}
