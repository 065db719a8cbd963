/*
 * Stores when each profile last read each chat, and finds which profiles are due an
 * unread-messages mail. The batch methods split chat ids into groups of at most 1,000 and call the
 * deprecated IN variants once per group.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatReadDate
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID
import org.springframework.data.jpa.repository.Query

@Repository
interface ChatReadDateRepository : JpaRepository<DbChatReadDate, DbChatProfileId> {
    @Deprecated("Use chunked version.", ReplaceWith("deleteByChatIds(chatIds)"))
    fun deleteByChatIdIn(chatIds: Iterable<UUID>)

    fun deleteByChatIds(chatIds: Iterable<UUID>) {
        chatIds.chunked(1_000).forEach { deleteByChatIdIn(it) }
    }

    @Deprecated("Use chunked version.", ReplaceWith("findByProfileIdAndChatIds(profileId, chatIds)"))
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Iterable<UUID>): List<DbChatReadDate>

    /**
     * The same profileId is passed to every batch call.
     */
    fun findByProfileIdAndChatIds(profileId: String, chatIds: Iterable<UUID>): List<DbChatReadDate> =
        chatIds.chunked(1_000).flatMap { findByProfileIdAndChatIdIn(profileId, it) }

    /**
     * Canonical ids of the profiles (direct participants or members of participating user groups) that have a user
     * message from someone else, in a chat not marked for deletion, newer than their read date of that chat and
     * newer than their last mail delivery.
     */
    @Query(
        """
        SELECT DISTINCT p.profile_id
        FROM (
            SELECT cp.chat_id, cp.participant_id AS profile_id
            FROM chat_participant cp
            WHERE cp.participant_id LIKE 'PROFILE,%'
            UNION
            SELECT cp.chat_id, ugm.profile_id
            FROM chat_participant cp
            JOIN user_group_member ugm ON ugm.group_id = cp.participant_id
        ) p
        JOIN chat_message m ON m.chat_id = p.chat_id AND m.author <> p.profile_id AND m.type = 'USER'
        LEFT JOIN chat_read_date rd ON rd.chat_id = p.chat_id AND rd.profile_id = p.profile_id
        LEFT JOIN mail_settings ms ON ms.profile_id = p.profile_id
        WHERE NOT EXISTS (SELECT 1 FROM chat_deletion d WHERE d.chat_id = p.chat_id)
        AND (rd.read_date IS NULL OR m.created_at > rd.read_date)
        AND (ms.last_mail_delivery_date IS NULL OR m.created_at > ms.last_mail_delivery_date)
        """,
        nativeQuery = true,
    )
    /**
     * UNION removes duplicate (chat, profile) pairs, and DISTINCT leaves one row per profile
     * however many messages qualify. Only USER messages count. For example, with a read date of
     * 10:00 and a last mail at 11:00, a message at 10:30 is ignored but one at 11:30 counts. With
     * no read date row and no mail settings row, every such message counts.
     */
    fun findProfileIdsEligibleForUnreadMail(): List<String>
}
