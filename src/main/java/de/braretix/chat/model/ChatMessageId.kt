package de.braretix.chat.model

import java.util.UUID

class ChatMessageId(override val value: UUID) : UuidId(), SearchId {
    override val type get() = TYPE

    companion object {
        const val TYPE = "CHAT_MESSAGE"

        fun generate() = ChatMessageId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatMessageId {
            return fromCanonicalId(canonicalId, ::ChatMessageId)
        }

        fun fromCanonicalIdOrUuid(id: String): ChatMessageId {
            return if (Id.hasIdType(id, TYPE)) {
                fromCanonicalId(id)
            } else {
                ChatMessageId(UUID.fromString(id))
            }
        }
    }
}
