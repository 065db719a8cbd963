package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x15 : (DriveDocumentId) -> String by DriveDocumentId::toCanonicalId
