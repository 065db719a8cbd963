package de.braretix.chat.config

import de.braretix.chat.model.ParticipantId

internal object RestConfigurationJackson2ObjectMapperBuilderClosure1x1 : (ParticipantId) -> String by ParticipantId::toCanonicalId
