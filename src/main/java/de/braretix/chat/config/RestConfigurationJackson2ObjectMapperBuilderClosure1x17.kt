package de.braretix.chat.config

import de.braretix.chat.model.DriveDocumentVersionId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x17 :
    (DriveDocumentVersionId) -> String by DriveDocumentVersionId::toCanonicalId
