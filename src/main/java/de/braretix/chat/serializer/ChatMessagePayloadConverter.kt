/*
 * Stores a ChatMessagePayload as a JSON string column and reads it back with Jackson; a null value
 * on either side stays null and never reaches the mapper.
 */
package de.braretix.chat.serializer

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.model.ChatMessagePayload
import jakarta.persistence.AttributeConverter
import org.springframework.beans.factory.annotation.Autowired

class ChatMessagePayloadConverter : AttributeConverter<ChatMessagePayload, String> {

    /**
     * Set by Spring injection; a non-null conversion before injection throws
     * UninitializedPropertyAccessException.
     */
    @Autowired
    private lateinit var objectMapper: ObjectMapper

    override fun convertToDatabaseColumn(attribute: ChatMessagePayload?): String? =
        attribute?.let { objectMapper.writeValueAsString(it) }

    override fun convertToEntityAttribute(dbData: String?): ChatMessagePayload? =
        dbData?.let { objectMapper.readValue(it, object : TypeReference<ChatMessagePayload>() {}) }
}
