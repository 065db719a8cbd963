/*
 * Identifies a chat by UUID and supplies the forms other modules use: a canonical id as permission
 * item id, an item role for the permission client, and a CHAT_ASSET-prefixed string for asset
 * permissions.
 */
package de.braretix.chat.model

import de.braretix.chat.model.Id.Companion.hasIdType
import de.braretix.permission.client.model.Role
import java.util.UUID

class ChatId(override val value: UUID) : UuidId(), PermissionRole, SearchId {
    override val type get() = TYPE

    override fun toPermissionItemId(): String = toCanonicalId()

    override fun toRole(): Role {
        return Role.itemRole(type, value.toString())
    }

    fun toAssetPermissionId(): String = "$ASSET_ITEM_TYPE,$value"

    companion object {
        const val PERMISSION_ITEM_TYPE = "CHAT"
        const val ASSET_ITEM_TYPE = "CHAT_ASSET"
        const val TYPE = "CHAT"

        fun generate() = ChatId(UUID.randomUUID())

        fun fromCanonicalId(canonicalId: String): ChatId {
            return fromCanonicalId(canonicalId, ::ChatId)
        }

        /**
         * Accepts a typed canonical id or a bare UUID string; a malformed UUID makes
         * UUID.fromString throw IllegalArgumentException.
         */
        fun fromCanonicalIdOrUuid(id: String): ChatId {
            return if (id.hasIdType(TYPE)) {
                fromCanonicalId(id)
            } else {
                ChatId(UUID.fromString(id))
            }
        }
    }
}
