/*
 * Converts publish-subscribe operations between the business sealed type and a flat form that
 * Jackson can write to and read from Kafka messages. The data class holds a type tag plus an
 * optional subscriber list and an optional message id, and NON_NULL leaves absent fields out of
 * the JSON. toKafkaPubSubOperation flattens each case into the tag and its own field, and
 * toPubSubOperation rebuilds the matching case from them.
 */
package de.braretix.chat.kafka.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

@JsonInclude(JsonInclude.Include.NON_NULL)
data class KafkaPubSubOperation(
    @JsonProperty("type")
    val type: Type,
    @JsonProperty("subscribers")
    val subscribers: List<ProfileId>? = null,
    @JsonProperty("chatMessageId")
    val chatMessageId: ChatMessageId? = null
) {
    /**
     * Jackson writes these constants by name into "type", so renaming one changes the wire value
     * and stops older messages from decoding.
     */
    enum class Type {
        CREATE_NODE,
        DELETE_NODE,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUBLISH_MESSAGE,
    }

    companion object {
        fun PubSubOperation.toKafkaPubSubOperation(): KafkaPubSubOperation {
            return when (this) {
                is PubSubOperation.CreateNode -> KafkaPubSubOperation(Type.CREATE_NODE)
                is PubSubOperation.DeleteNode -> KafkaPubSubOperation(Type.DELETE_NODE)
                is PubSubOperation.Subscribe -> KafkaPubSubOperation(Type.SUBSCRIBE, subscribers)
                is PubSubOperation.Unsubscribe -> KafkaPubSubOperation(Type.UNSUBSCRIBE, subscribers)
                is PubSubOperation.PublishMessage -> KafkaPubSubOperation(Type.PUBLISH_MESSAGE, chatMessageId = chatMessageId)
            }
        }

        fun KafkaPubSubOperation.toPubSubOperation(): PubSubOperation {
            return when (type) {
                Type.CREATE_NODE -> PubSubOperation.CreateNode
                Type.DELETE_NODE -> PubSubOperation.DeleteNode
                // A missing subscribers field decodes as an empty list rather than failing.
                Type.SUBSCRIBE -> PubSubOperation.Subscribe(subscribers ?: emptyList())
                Type.UNSUBSCRIBE -> PubSubOperation.Unsubscribe(subscribers ?: emptyList())
                // PUBLISH_MESSAGE requires chatMessageId, so a message without it throws
                // NullPointerException here.
                Type.PUBLISH_MESSAGE -> PubSubOperation.PublishMessage(chatMessageId!!)
            }
        }
    }
}
