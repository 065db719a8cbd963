package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x9 :
    (UserGroupId) -> String by UserGroupId::toCanonicalId
