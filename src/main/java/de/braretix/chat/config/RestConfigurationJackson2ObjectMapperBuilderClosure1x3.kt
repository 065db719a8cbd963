package de.braretix.chat.config

import de.braretix.chat.model.ChatId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x3 : (ChatId) -> String by ChatId::toCanonicalId
