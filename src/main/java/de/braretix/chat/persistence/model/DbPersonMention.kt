/*
 * Stores which profile was mentioned in a chat message and by what name, and converts the row into
 * the PersonMention domain model. The key combines message id and profile id, and @MapsId fills
 * messageId from the joined message.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.MapsId
import jakarta.persistence.Table

@Entity
@Table(name = "PersonMention")
data class DbPersonMention(
    @EmbeddedId var id: DbPersonMentionId,
    @field:ManyToOne
    @field:MapsId("messageId")
    @field:JoinColumn(name = "message_id")
    var chatMessage: DbChatMessage,
    var name: String,
) : DbAuditModel() {
    /**
     * Leaves out chatMessage, so printing a mention does not also print the whole message entity.
     */
    override fun toString(): String = "DbPersonMention(id=$id, name=$name)"

    companion object {
        /**
         * Throws IllegalStateException if either audit timestamp is null.
         */
        fun DbPersonMention.toPersonMention(): PersonMention =
            PersonMention(
                id = ProfileId.fromCanonicalId(id.profileId),
                name = name,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
