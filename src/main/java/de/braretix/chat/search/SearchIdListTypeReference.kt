package de.braretix.chat.search

import com.fasterxml.jackson.core.type.TypeReference
import de.braretix.chat.model.SearchId

/** Reference used for the deserialisation of a list of [SearchId] */
class SearchIdListTypeReference : TypeReference<List<SearchId>>()
