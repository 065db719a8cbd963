/*
 * Identifies a chat message by UUID, with random generation and parsing from its canonical form.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType
import java.util.UUID

class ChatMessageId(override val value: UUID) : UuidId(), SearchId {
    override val type get() = TYPE

    companion object {
        const val TYPE = "CHAT_MESSAGE"

        fun generate() = ChatMessageId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatMessageId {
            return fromCanonicalId(canonicalId, ::ChatMessageId)
        }

        /**
         * Input carrying the CHAT_MESSAGE type goes through canonical parsing; anything else must
         * be a bare UUID string or UUID.fromString throws.
         */
        fun fromCanonicalIdOrUuid(id: String): ChatMessageId {
            return if (id.hasIdType(TYPE)) {
                fromCanonicalId(id)
            } else {
                ChatMessageId(UUID.fromString(id))
            }
        }
    }
}
