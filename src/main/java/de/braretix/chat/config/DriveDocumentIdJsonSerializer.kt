/*
 * Jackson serializer that writes a DriveDocumentId as a single JSON string, with the text built by
 * the injected conversion function.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.DriveDocumentId

class DriveDocumentIdJsonSerializer(private val toJson: (DriveDocumentId) -> String) :
    JsonSerializer<DriveDocumentId>() {
    override fun serialize(value: DriveDocumentId, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(toJson(value))
    }
}
