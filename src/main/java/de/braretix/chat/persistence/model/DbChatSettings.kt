/*
 * Persists one profile's settings for one chat, keyed by chat UUID and canonical profile id, with
 * converters to and from ChatSettings.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@IdClass(DbChatProfileId::class)
@Table(name = "ChatSettings")
data class DbChatSettings(
    @Id
    var chatId: UUID,
    @Id
    var profileId: String,
    @Column(nullable = false)
    var muted: Boolean = false,
) : DbAuditModel() {
    companion object {
        /**
         * Throws IllegalStateException when updatedAt is null, so call it only on rows that carry
         * an audit timestamp.
         */
        fun DbChatSettings.toChatSettings(): ChatSettings {
            return ChatSettings(
                chatId = ChatId(chatId),
                profileId = ProfileId.fromCanonicalId(profileId),
                muted = muted,
                updatedAt = checkNotNull(updatedAt)
            )
        }

        fun ChatSettings.toDbChatSettings(): DbChatSettings {
            // updatedAt lives on DbAuditModel, so it is set after construction.
            return DbChatSettings(chatId.value, profileId.toCanonicalId(), muted).also {
                it.updatedAt = updatedAt
            }
        }
    }
}
