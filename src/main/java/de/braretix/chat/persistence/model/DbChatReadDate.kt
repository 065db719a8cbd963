/*
 * Stores one row per chat and profile, recording when that profile last read the chat and whether
 * it marked the chat unread, with converters to and from ChatReadDate.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@IdClass(DbChatProfileId::class)
@Table(name = "ChatReadDate")
data class DbChatReadDate(
    @Id
    var chatId: UUID,
    @Id
    var profileId: String,

    var readDate: Instant,
    var markedAsUnread: Boolean,
) : DbAuditModel() {
    companion object {
        /**
         * updatedAt belongs to DbAuditModel and is not a constructor parameter, so it is copied
         * onto the new entity afterwards.
         */
        fun ChatReadDate.toDbChatReadDate() = DbChatReadDate(
            chatId.value,
            profileId.toCanonicalId(),
            readDate,
            markedAsUnread,
        ).also { it.updatedAt = updatedAt }

        /**
         * checkNotNull throws IllegalStateException when updatedAt is null.
         */
        fun DbChatReadDate.toChatReadDate(): ChatReadDate = ChatReadDate(
            ChatId(chatId),
            ProfileId.fromCanonicalId(profileId),
            readDate,
            markedAsUnread,
            checkNotNull(updatedAt)
        )
    }
}
