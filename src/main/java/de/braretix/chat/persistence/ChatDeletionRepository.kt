/*
 * Chat deletion records keyed by UUID. The non-deprecated defaults split the chat ids into chunks
 * of 1,000 and call the derived IN method once per chunk.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatDeletion
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface ChatDeletionRepository : JpaRepository<DbChatDeletion, UUID> {
    fun findByCreatedAtBefore(createdAt: Instant): List<DbChatDeletion>

    @Deprecated("Use chunked version.", ReplaceWith("findByChatIds(chatIds)"))
    fun findByChatIdIn(chatIds: Iterable<UUID>): List<DbChatDeletion>

    /**
     * Example: 2,500 ids make three queries of 1,000, 1,000 and 500, whose results are joined in
     * that order.
     */
    fun findByChatIds(chatIds: Iterable<UUID>): List<DbChatDeletion> =
        chatIds.chunked(1_000).flatMap { findByChatIdIn(it) }

    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }
}
