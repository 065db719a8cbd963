package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x7 :
    (ProfileId) -> String by ProfileId::toCanonicalId
