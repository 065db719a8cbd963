package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal class RestConfigurationJackson2ObjectMapperBuilderClosure1x2(receiver: ParticipantId.Companion) :
    (String) -> ParticipantId by receiver::fromCanonicalId
