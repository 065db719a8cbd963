/*
 * Stores which profiles each chat message mentions and answers, per chat, when a profile was last
 * mentioned.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbPersonMention
import de.braretix.chat.persistence.model.DbPersonMentionId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface PersonMentionRepository : JpaRepository<DbPersonMention, DbPersonMentionId> {
    fun deleteByChatMessageId(chatMessageId: UUID)

    fun findByChatMessageId(chatMessageId: UUID): List<DbPersonMention>

    /** Per chat, the newest message of [type] by someone else mentioning [profileId]. */
    @Query(
        """
        SELECT m.chatId AS chatId, MAX(m.createdAt) AS lastMentionedAt
        FROM DbPersonMention p JOIN p.chatMessage m
        WHERE p.id.profileId = :profileId AND m.author <> :profileId AND m.type = :type AND m.chatId IN :chatIds
        GROUP BY m.chatId
        """,
    )
    /**
     * Joins each mention to its message and drops messages the mentioned profile wrote itself. It
     * then takes the latest creation time per chat. Chats with no matching mention return no row,
     * and the chat ids are not chunked.
     */
    fun findLastMentionDates(profileId: String, type: DbChatMessage.Type, chatIds: Collection<UUID>): List<ChatMentionDate>

    /**
     * Interface projection whose properties are filled from the query aliases chatId and
     * lastMentionedAt.
     */
    interface ChatMentionDate {
        val chatId: UUID
        val lastMentionedAt: Instant
    }
}
