package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x18(receiver: DriveDocumentVersionId.Companion) :
    (String) -> DriveDocumentVersionId by receiver::fromCanonicalId
