// Stand-in for the maker's library de.braretix.permission.client (model.AuthorizationResult).
package de.braretix.permission.client.model

enum class AuthorizationResult { OK, NOT_FOUND, NOT_ALLOWED }
