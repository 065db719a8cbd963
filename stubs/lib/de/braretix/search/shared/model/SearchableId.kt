// Stand-in for the maker's library de.braretix.search.shared (model.SearchableId).
package de.braretix.search.shared.model

data class SearchableId(val value: String, val type: String)
