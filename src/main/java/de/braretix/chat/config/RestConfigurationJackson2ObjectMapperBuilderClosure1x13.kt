package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x13 : (ChatMessageAttachmentId) -> String by ChatMessageAttachmentId::toCanonicalId
