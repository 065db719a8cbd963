/*
 * Serves the two user-facing search endpoints under /api/search. Each endpoint binds query
 * parameters, applying defaults where a parameter is absent, and passes them with the caller's
 * AuthorizationContext to SearchApplicationService. The service's Spring Data Page is returned
 * unchanged. Only the defaults are applied here: page and pageSize are forwarded without any range
 * check.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.SearchApplicationService
import de.braretix.chat.application.model.MessageSearchResultDto
import de.braretix.chat.application.model.SearchResultDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.SearchSortType

import org.springframework.data.domain.Page
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/search")
class SearchController(private val searchApplicationService: SearchApplicationService) {

    /**
     * Chat suggestions default to RELEVANCE ordering, page 0 and 10 results. The service takes
     * authContext before onlyPersonResults, so the argument order differs from the parameter
     * order, and swapping them would fail to compile only if the types differ.
     */
    @GetMapping("/suggest")
    fun suggestChat(
        @RequestParam("query") query: String,
        @RequestParam(
            name = "sortType",
            required = false,
            defaultValue = "RELEVANCE"
        ) sortType: SearchSortType,
        @RequestParam(name = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(name = "pageSize", required = false, defaultValue = "10") pageSize: Int,
        @RequestParam(
            name = "onlyPersonResults",
            required = false,
            defaultValue = "false"
        ) onlyPersonResults: Boolean,
        authContext: AuthorizationContext
    ): Page<SearchResultDto<*, *>> = searchApplicationService.suggestChat(
        query,
        sortType,
        page,
        pageSize,
        authContext,
        onlyPersonResults
    )

    /**
     * Message search uses its own sort enum, ChatCoreSearchSortType, and defaults to ACTIVITY. An
     * absent chatId binds to null and is forwarded as null. In the service call chatId moves to
     * second place, ahead of sortType.
     */
    @GetMapping("/messages")
    fun searchMessages(
        @RequestParam("query") query: String,
        @RequestParam(
            name = "sortType",
            required = false,
            defaultValue = "ACTIVITY"
        ) sortType: ChatCoreSearchSortType,
        @RequestParam(name = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(name = "pageSize", required = false, defaultValue = "10") pageSize: Int,
        @RequestParam(name = "chatId", required = false) chatId: ChatId?,
        authContext: AuthorizationContext
    ): Page<MessageSearchResultDto> = searchApplicationService.searchMessages(
        query,
        chatId,
        sortType,
        page,
        pageSize,
        authContext
    )
}
