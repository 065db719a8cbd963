/*
 * Models changes sent to mobile clients as either an Update carrying a whole item or a Delete
 * carrying only an identifier. Each change is tagged with a Type naming the kind of entity.
 * Companion extensions wrap mobile model objects and chat or reaction identifiers into these
 * changes.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ReactionId

sealed interface MobileChange {
    val type: Type
    val operation: Operation

    enum class Operation {
        UPDATE,
        DELETE,
    }

    enum class Type {
        CHAT,
        USER,
        MESSAGE,
        CITED_MESSAGE,
        REACTION,
        SETTING,
        CHAT_SETTINGS,
        USER_GROUP,
    }

    data class Update<ITEM : Any>(
        val item: ITEM,
        override val type: Type,
    ) : MobileChange {
        override val operation: Operation
            get() = Operation.UPDATE
    }

    data class Delete<ID : Any>(
        val id: ID,
        override val type: Type,
    ) : MobileChange {
        override val operation: Operation
            get() = Operation.DELETE
    }

    companion object {
        fun MobileChat.toUpdateChange() = Update(this, Type.CHAT)

        fun MobileUser.toUpdateChange() = Update(this, Type.USER)

        /**
         * Callers can pass Type.CITED_MESSAGE so the same message model is tagged as a cited
         * message.
         */
        fun MobileChatMessage.toUpdateChange(type: Type = Type.MESSAGE) = Update(this, type)

        fun MobileMessageReaction.toUpdateChange() = Update(this, Type.REACTION)

        fun MobileSetting.toUpdateChange() = Update(this, Type.SETTING)

        fun MobileChatSettings.toUpdateChange() = Update(this, Type.CHAT_SETTINGS)

        fun MobileUserGroup.toUpdateChange() = Update(this, Type.USER_GROUP)

        fun ChatId.toDeleteChange() = Delete(this, Type.CHAT)

        /**
         * A reaction delete carries a string id: the canonical message id and the canonical author
         * id, joined by one space.
         */
        fun ReactionId.toDeleteChange() = Delete("${chatMessageId.toCanonicalId()} ${authorId.toCanonicalId()}", Type.REACTION)
    }
}
