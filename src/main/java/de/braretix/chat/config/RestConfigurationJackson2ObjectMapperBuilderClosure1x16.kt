package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x16(
    receiver: DriveDocumentId.Companion,
) : (String) -> DriveDocumentId by receiver::fromCanonicalId
