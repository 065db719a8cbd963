package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x6(receiver: ChatMessageId.Companion) :
    (String) -> ChatMessageId by receiver::fromCanonicalIdOrUuid
