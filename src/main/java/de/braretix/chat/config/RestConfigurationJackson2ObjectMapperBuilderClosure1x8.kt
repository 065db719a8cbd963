package de.braretix.chat.config

import de.braretix.chat.model.ProfileId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x8(receiver: ProfileId.Companion) :
    (String) -> ProfileId by receiver::fromCanonicalId
