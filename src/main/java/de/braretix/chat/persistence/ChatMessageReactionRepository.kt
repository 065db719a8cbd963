/*
 * Reactions of chat messages, keyed by DbReactionId. Reactions of whole chats are removed by a
 * bulk delete through the messages' chat ids, 1,000 chats per call.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbReactionId
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ChatMessageReactionRepository : JpaRepository<DbChatMessageReaction, DbReactionId> {
    /**
     * A bulk JPQL delete runs in the database without loading entities, so reactions already in
     * the persistence context are not updated.
     */
    @Modifying
    @Query(
        """
        DELETE FROM DbChatMessageReaction r
        WHERE r.messageId IN (SELECT m.id FROM DbChatMessage m WHERE m.chatId IN :chatIds)
        """,
    )
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }

    fun findByMessageIdIn(messageIds: Collection<UUID>): List<DbChatMessageReaction>

    fun deleteByMessageId(messageId: UUID)
}
