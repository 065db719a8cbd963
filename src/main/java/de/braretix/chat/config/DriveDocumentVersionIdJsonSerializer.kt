/*
 * Jackson serializer that writes each DriveDocumentVersionId as the JSON string returned by the
 * injected function.
 */
package de.braretix.chat.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.chat.model.DriveDocumentVersionId

class DriveDocumentVersionIdJsonSerializer(private val toJson: (DriveDocumentVersionId) -> String) :
    JsonSerializer<DriveDocumentVersionId>() {
    override fun serialize(
        value: DriveDocumentVersionId,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        // The value is always written as a string, so whatever reads it back must accept this same
        // text form.
        gen.writeString(toJson(value))
    }
}
