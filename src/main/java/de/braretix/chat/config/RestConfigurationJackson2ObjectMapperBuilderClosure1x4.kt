package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x4(receiver: ChatId.Companion) :
    (String) -> ChatId by receiver::fromCanonicalIdOrUuid
