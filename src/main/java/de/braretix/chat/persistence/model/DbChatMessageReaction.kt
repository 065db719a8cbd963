/*
 * Stores a reaction keyed by message and profile together through DbReactionId, so each profile
 * holds at most one reaction string per message, and converts it into the business
 * ChatMessageReaction.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ChatMessageReaction")
@IdClass(DbReactionId::class)
data class DbChatMessageReaction(
    @Id
    var messageId: UUID,
    @Id
    var profileId: String,
    @Column(nullable = false)
    var reaction: String,
) : DbAuditModel() {
    companion object {
        /**
         * Audit timestamps are not carried over; profileId is parsed back from its canonical
         * string form.
         */
        fun DbChatMessageReaction.toChatMessageReaction(): ChatMessageReaction = ChatMessageReaction(
            reaction = reaction,
            author = ProfileId.fromCanonicalId(profileId),
            chatMessage = ChatMessageId(messageId),
        )
    }
}
