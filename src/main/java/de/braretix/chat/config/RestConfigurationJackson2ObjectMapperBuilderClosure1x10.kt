package de.braretix.chat.config

import de.braretix.chat.model.UserGroupId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x10(
    receiver: UserGroupId.Companion,
) : (String) -> UserGroupId by receiver::fromCanonicalId
