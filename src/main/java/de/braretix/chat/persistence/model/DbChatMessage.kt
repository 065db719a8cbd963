/*
 * Maps chat messages between the business model and the ChatMessage table. One entity holds all
 * three message kinds, which type tells apart. The companion's extension functions convert in both
 * directions and fill only the columns each kind uses. Attachments and person mentions are
 * separate entities that point back to the message; these conversions read them but never write
 * them.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.persistence.model.DbPersonMention.Companion.toPersonMention
import de.braretix.chat.serializer.ChatMessagePayloadConverter
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.OrderBy
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "ChatMessage")
data class DbChatMessage(
    @Id
    var id: UUID,
    var chatId: UUID,
    var author: String,
    @Enumerated(EnumType.STRING)
    var type: Type,
    var message: String?,
    var citedMessageId: UUID?,
    @Convert(converter = ChatMessagePayloadConverter::class)
    var payload: ChatMessagePayload?,
    var editedAt: Instant?,
) : DbAuditModel() {
    /**
     * The attachment's chatMessage field owns the link, so adding to this list alone writes
     * nothing. Entries are sorted by their createdAt.
     */
    @OneToMany(mappedBy = "chatMessage")
    @OrderBy("createdAt")
    var attachments: MutableList<DbChatMessageAttachment> = mutableListOf()

    @OneToMany(mappedBy = "chatMessage")
    @OrderBy("createdAt")
    var personMentions: MutableList<DbPersonMention> = mutableListOf()

    enum class Type {
        // Types are stored by name, so renaming a constant breaks existing rows and the native
        // 'USER' match in ChatReadDateRepository.
        USER,
        SYSTEM,
        DELETED,
    }

    /**
     * Prints only id, chatId and type, leaving out the message text and payload.
     */
    override fun toString(): String = "DbChatMessage(id=$id, chatId=$chatId, type=$type)"

    companion object {
        /**
         * Attachments and person mentions are not copied, so the returned entity has empty lists
         * for them.
         */
        fun ChatMessage.toDbChatMessage(): DbChatMessage {
            val dbChatMessage = when (this) {
                is UserMessage -> DbChatMessage(
                    id.value, chatId.value, author.toCanonicalId(), Type.USER, message, citedMessageId?.value, null, editedAt,
                )
                is SystemMessage -> DbChatMessage(
                    id.value, chatId.value, author.toCanonicalId(), Type.SYSTEM, null, null, payload, null,
                )
                is DeletedMessage -> DbChatMessage(
                    id.value, chatId.value, author.toCanonicalId(), Type.DELETED, null, null, null, null,
                )
            }
            // The timestamps are inherited fields outside the constructor, so they are set after
            // construction.
            dbChatMessage.createdAt = createdAt
            dbChatMessage.updatedAt = updatedAt
            return dbChatMessage
        }

        /**
         * Throws IllegalStateException if createdAt or updatedAt is null, or if a SYSTEM row has
         * no payload.
         */
        fun DbChatMessage.toChatMessage(): ChatMessage {
            // These local vals shadow the entity properties, so from here on id, chatId and author
            // refer to the business types.
            val id = ChatMessageId(id)
            val chatId = ChatId(chatId)
            val author = ProfileId.fromCanonicalId(author)
            val createdAt = checkNotNull(createdAt)
            val updatedAt = checkNotNull(updatedAt)
            return when (type) {
                // Reading attachments and personMentions loads these one-to-many collections,
                // which are lazy by default in JPA and then need an open persistence context.
                Type.USER -> UserMessage(
                    id = id,
                    chatId = chatId,
                    message = message,
                    attachments = attachments.map { it.toChatMessageAttachment() },
                    personMentions = personMentions.map { it.toPersonMention() },
                    citedMessageId = citedMessageId?.let(::ChatMessageId),
                    author = author,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    editedAt = editedAt,
                )
                Type.SYSTEM -> SystemMessage(id, chatId, author, createdAt, updatedAt, checkNotNull(payload))
                Type.DELETED -> DeletedMessage(id, chatId, author, createdAt, updatedAt)
            }
        }
    }
}
