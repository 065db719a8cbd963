package de.braretix.chat.config

import de.braretix.chat.model.ChatMessageId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x5 :
    (ChatMessageId) -> String by ChatMessageId::toCanonicalId
