package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageAttachmentId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x14(
    receiver: ChatMessageAttachmentId.Companion,
) : (String) -> ChatMessageAttachmentId by receiver::fromCanonicalId
