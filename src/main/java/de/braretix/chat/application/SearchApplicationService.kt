/*
 * Answers two searches from a Solr follower core together with the business services. suggestChat
 * pages through one combined list: the caller's matching chats, in Solr order, come first and
 * People service hits follow. searchMessages pages through message hits and adds Solr
 * highlighting. Both fetch only ids from Solr, then load the entities from the services and drop
 * hits that no longer load or are not permitted. A page can therefore hold fewer entries than its
 * size while the total still comes from the search side.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatDto
import de.braretix.chat.application.model.MessageSearchResultDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.SearchResultDto
import de.braretix.chat.application.model.SearchResultDto.Companion.toUserGroupDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.PeopleService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.getMessageWithTranslatedMentions
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PeopleItemType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchSortType
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.search.SolrIndexService.Companion.CHAT_ID
import de.braretix.chat.search.SolrIndexService.Companion.CREATED_AT
import de.braretix.chat.search.SolrIndexService.Companion.DOC_TYPE
import de.braretix.chat.search.SolrIndexService.Companion.DOC_TYPE_CHAT
import de.braretix.chat.search.SolrIndexService.Companion.DOC_TYPE_MESSAGE
import de.braretix.chat.search.SolrIndexService.Companion.ID
import de.braretix.chat.search.SolrIndexService.Companion.MESSAGE_TEXT
import de.braretix.chat.search.SolrIndexService.Companion.PARTICIPANT_IDS
import de.braretix.chat.search.SolrIndexService.Companion.PARTICIPANT_NAMES
import de.braretix.chat.search.SolrIndexService.Companion.SORT_DATE
import de.braretix.chat.search.SolrIndexService.Companion.TENANT_ID
import de.braretix.chat.search.SolrIndexService.Companion.TITLE
import de.braretix.chat.search.SolrIndexService.Companion.getTitle
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrRequest
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.solr.client.solrj.util.ClientUtils
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service
import org.springframework.web.util.HtmlUtils
import org.springframework.transaction.annotation.Transactional

/**
 * Every query here is sent as POST to the client qualified as the follower core.
 */
@Service
class SearchApplicationService(
    @Qualifier("chatCoreFollowerSolrClient") private val solrClient: SolrClient,
    private val peopleService: PeopleService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val chatApplicationService: ChatApplicationService,
    private val chatMessageApplicationService: ChatMessageApplicationService,
) {

    /**
     * The caller's chats whose title or participants match [query], followed by the profiles and user groups of the
     * People service the caller may see. [onlyPersonResults]: profiles only.
     */
    fun suggestChat(
        query: String,
        sortType: SearchSortType,
        page: Int,
        pageSize: Int,
        authContext: AuthorizationContext,
        onlyPersonResults: Boolean,
    ): Page<SearchResultDto<*, *>> {
        // The offset is page times pageSize, so page 2 of size 10 gives 20. It indexes into the
        // combined list of chats followed by people.
        val pageable = PageRequest.of(page, pageSize)
        val offset = pageable.offset
        val peopleTypes = if (onlyPersonResults) listOf(PeopleItemType.PROFILE) else emptyList()

        // Person-only mode skips the chat query, so offset and total are those of the People
        // search alone.
        if (onlyPersonResults) {
            val people = searchPeople(query, offset, pageSize, peopleTypes, authContext)
            return PageImpl(people.results, pageable, people.knownTotal)
        }

        // Chats are requested at the combined offset; once the offset passes chatTotal, Solr
        // returns no rows.
        val chats = queryChats(query, sortType, offset, pageSize, authContext)
        val chatTotal = chats.results.numFound
        // chatIds holds the raw Solr hits, including chats that loadChatDtos later drops, and the
        // arithmetic below counts these raw hits.
        val chatIds = chats.results.map { ChatId.fromCanonicalId(it.getFieldValue(ID) as String) }
        val chatDtos = loadChatDtos(chatIds, authContext)
        // Keeps Solr's order and drops ids that got no DTO.
        val chatResults: List<SearchResultDto<*, *>> =
            chatIds.mapNotNull { chatId -> chatDtos[chatId]?.let { SearchResultDto.ChatResult(chatId, it) } }
        // A full page of chats with more chats beyond it needs no people. The total chatTotal + 1
        // tells the pager that a later page exists. Example: pageSize 10, chatTotal 25, page 0
        // gives 0 + 10 < 25, so 10 chats and a total of 26.
        if (chatIds.size == pageSize && offset + pageSize < chatTotal) {
            return PageImpl(chatResults, pageable, chatTotal + 1)
        }
        // People start where the chats end in the combined list. Example: pageSize 10 and
        // chatTotal 25. Page 2 has offset 20, 5 chats, peopleOffset 0 and 5 people. Page 3 has
        // offset 30, no chats and peopleOffset 5.
        val peopleOffset = maxOf(0, offset - chatTotal)
        // At least one person is requested even when chats filled the page. knownTotal then shows
        // whether people follow, and the last chat page reports a total beyond chatTotal. The take
        // below removes that probe hit from this page.
        val people = searchPeople(query, peopleOffset, maxOf(1, pageSize - chatIds.size), peopleTypes, authContext)
        val peopleResults = people.results.take(pageSize - chatIds.size)
        // Adds the exact chat count to the People estimate, which runs one higher when the last
        // people batch was full.
        return PageImpl(chatResults + peopleResults, pageable, chatTotal + people.knownTotal)
    }

    /** User messages matching [query] of the chats the caller takes part in, or of the one chat [chatId]. */
    @Transactional(readOnly = true)
    fun searchMessages(
        query: String,
        chatId: ChatId?,
        sortType: ChatCoreSearchSortType,
        page: Int,
        pageSize: Int,
        authContext: AuthorizationContext,
    ): Page<MessageSearchResultDto> {
        val pageable = PageRequest.of(page, pageSize)
        // With a chat id, the caller's read right is checked before Solr is queried. Without one,
        // the search covers every chat the caller's profile takes part in.
        val chatIds = if (chatId != null) {
            authContext.checkReadChat(chatId)
            setOf(chatId)
        } else {
            chatParticipantService.getChatIdsOfProfile(authContext.profileId)
        }
        // This guard is needed because toSolrQuery turns a blank query into *:*, which would match
        // every message of those chats. With no chats, nothing could match.
        if (query.isBlank() || chatIds.isEmpty()) {
            return Page.empty(pageable)
        }

        // edismax searches the message text with q.op AND, so every word of the query must occur
        // in a hit.
        val solrQuery = SolrQuery(query.toSolrQuery()).apply {
            set("defType", "edismax")
            set("qf", MESSAGE_TEXT)
            set("q.op", "AND")
            // Restricts hits to message documents whose chat id is one of the permitted chats.
            // This filter is what keeps results inside the caller's chats.
            addFilterQuery("$DOC_TYPE:$DOC_TYPE_MESSAGE", termsFilter(CHAT_ID, chatIds.map { it.toCanonicalId() }))
            // Only the id is fetched; the content comes from the database below.
            setFields(ID)
            start = pageable.offset.toInt()
            rows = pageSize
            // Relevance puts score first. Both sort types then order by newest creation date. The
            // id sort breaks any remaining tie, so paging with start and rows stays deterministic.
            if (sortType == ChatCoreSearchSortType.RELEVANCE) addSort("score", SolrQuery.ORDER.desc)
            addSort(CREATED_AT, SolrQuery.ORDER.desc)
            addSort(ID, SolrQuery.ORDER.asc)
            // The unified highlighter with fragsize 0 returns the whole message text as one
            // snippet. The html encoder escapes that text apart from the highlight markup.
            setHighlight(true)
            set("hl.method", "unified")
            set("hl.fl", MESSAGE_TEXT)
            set("hl.fragsize", 0)
            set("hl.encoder", "html")
        }
        // POST carries the possibly long terms filter in the request body rather than the URL.
        val response = solrClient.query(solrQuery, SolrRequest.METHOD.POST)

        // Ids in Solr's hit order; the lookups below go by id, and the final list is rebuilt in
        // this order.
        val messageIds = response.results.map { ChatMessageId.fromCanonicalId(it.getFieldValue(ID) as String) }
        val messagesById = chatMessageService.findByIds(messageIds.toSet())
        // Messages missing from the database or not of type UserMessage are dropped here, yet they
        // still count in numFound.
        val messages = messageIds.mapNotNull { messagesById[it] as? UserMessage }
        val dtos = chatMessageApplicationService.toChatMessageDtos(messages, authContext.locale)
            .associateBy { it.id }
        // One title lookup covering the distinct chats of this page.
        val titles = loadChatTitles(messages.map { it.chatId }.toSet())
        // A message whose DTO was not produced is skipped. The Solr highlight is used when
        // present; otherwise the text with translated mentions is escaped, so highlightedText is
        // HTML in both cases.
        val content = messages.mapNotNull { message ->
            dtos[message.id]?.let { dto ->
                MessageSearchResultDto(
                    chatId = message.chatId,
                    chatTitle = titles[message.chatId] ?: "",
                    chatMessage = dto,
                    highlightedText = response.highlighting?.get(message.id.toCanonicalId())?.get(MESSAGE_TEXT)
                        ?.firstOrNull() ?: HtmlUtils.htmlEscape(message.getMessageWithTranslatedMentions()),
                )
            }
        }
        // The total is Solr's numFound, not content.size.
        return PageImpl(content, pageable, response.results.numFound)
    }

    /**
     * Finds chat documents of the caller's tenant in which the caller takes part, directly or
     * through one of its user groups, at the given combined offset.
     */
    private fun queryChats(
        query: String,
        sortType: SearchSortType,
        start: Long,
        rows: Int,
        authContext: AuthorizationContext,
    ): QueryResponse {
        // The caller's own profile id is always added, so the terms filter never receives an empty
        // value list.
        val participantIds =
            userGroupService.getUserGroupIdsByProfileId(authContext.profileId) + authContext.profileId
        val solrQuery = SolrQuery(query.toSolrQuery()).apply {
            set("defType", "edismax")
            set("qf", "$TITLE $PARTICIPANT_NAMES")
            set("q.op", "AND")
            // All three filters must hold: the document type is chat, the tenant id matches as a
            // quoted phrase, and at least one participant id is shared with the caller.
            addFilterQuery(
                "$DOC_TYPE:$DOC_TYPE_CHAT",
                "$TENANT_ID:\"${authContext.tenantId.toCanonicalId()}\"",
                termsFilter(PARTICIPANT_IDS, participantIds.map { it.toCanonicalId() }),
            )
            setFields(ID)
            this.start = start.toInt()
            this.rows = rows
            // RELEVANCE ranks by score with sort date as the tie breaker; ACTIVITY uses sort date
            // alone. The id sort that follows keeps pages stable.
            when (sortType) {
                SearchSortType.RELEVANCE -> addSort("score", SolrQuery.ORDER.desc).addSort(SORT_DATE, SolrQuery.ORDER.desc)
                SearchSortType.ACTIVITY -> addSort(SORT_DATE, SolrQuery.ORDER.desc)
            }
            addSort(ID, SolrQuery.ORDER.asc)
        }
        return solrClient.query(solrQuery, SolrRequest.METHOD.POST)
    }

    /** ChatDtos of the found chats; a chat the caller can no longer see (index not yet updated) is left out. */
    private fun loadChatDtos(chatIds: List<ChatId>, authContext: AuthorizationContext): Map<ChatId, ChatDto> =
        chatIds.mapNotNull { chatId ->
            try {
                chatId to chatApplicationService.getChat(chatId, authContext)
            } catch (e: NotFoundException) {
                null
            } catch (e: NotAllowedException) {
                null
            }
        }.toMap()

    /**
     * Asks the People service for one slice of participants, then keeps the profiles and user
     * groups the caller may see, in the service's order.
     */
    private fun searchPeople(
        query: String,
        offset: Long,
        limit: Int,
        types: List<PeopleItemType>,
        authContext: AuthorizationContext,
    ): PeopleResults {
        val participantIds = peopleService.searchParticipants(authContext.tenantId, query, LimitOffset(offset, limit), types)
        // The service returns no count, so the total is estimated, and a full batch adds one to
        // signal another page. Example: offset 10 and limit 5 give 16 when 5 ids come back and 13
        // when 3 do.
        val knownTotal = offset + participantIds.size + if (participantIds.size == limit) 1 else 0

        // The caller's own profile is never suggested; the remaining profiles need a granted read
        // right.
        val profileIds = participantIds.filterIsInstance<ProfileId>().filter { it != authContext.profileId }.toSet()
        // The permission call is skipped for an empty set.
        val readableProfileIds =
            if (profileIds.isEmpty()) emptySet() else authContext.mayReadProfiles(profileIds).filterValues { it }.keys
        val profiles = profileService.findByIds(readableProfileIds)

        val userGroupIds = participantIds.filterIsInstance<UserGroupId>().toSet()
        // User groups are kept only if the caller may interact with them.
        val usableGroupIds =
            if (userGroupIds.isEmpty()) emptySet() else authContext.mayInteractWithUserGroups(userGroupIds).filterValues { it }.keys
        val userGroups = userGroupService.findByIds(usableGroupIds)

        // Ids without a loaded, permitted entity map to null and vanish, so results can be shorter
        // than the batch knownTotal was computed from.
        val results = participantIds.mapNotNull<ParticipantId, SearchResultDto<*, *>> { participantId ->
            when (participantId) {
                is ProfileId -> profiles[participantId]?.let { SearchResultDto.ProfileResult(participantId, it.toProfileDto()) }
                is UserGroupId -> userGroups[participantId]?.let {
                    SearchResultDto.UserGroupResult(participantId, it.toUserGroupDto())
                }
            }
        }
        return PeopleResults(results, knownTotal)
    }

    /**
     * One-on-one chats need their participant profiles, which are loaded in one findByIds across
     * all chats. Every other chat reaches getTitle with an empty profile list.
     */
    private fun loadChatTitles(chatIds: Set<ChatId>): Map<ChatId, String> {
        val chats = chatService.findByIds(chatIds)
        // Participants are read once per one-on-one chat, and only profile participants are kept.
        val profileIdsByChat = chats.filterIsInstance<OneOnOneChat>().associate { chat ->
            chat.id to chatParticipantService.getParticipants(chat.id).map { it.participantId }.filterIsInstance<ProfileId>()
        }
        val profiles = profileService.findByIds(profileIdsByChat.values.flatten().toSet())
        // Chats that findByIds did not return get no entry; searchMessages then falls back to an
        // empty title.
        return chats.associate { chat ->
            chat.id to getTitle(chat, profileIdsByChat[chat.id].orEmpty().mapNotNull { profiles[it] })
        }
    }

    /**
     * Holds the result list together with the estimated total from searchPeople.
     */
    private data class PeopleResults(val results: List<SearchResultDto<*, *>>, val knownTotal: Long)

    /**
     * Example for toSolrQuery: "  Foo  a:b " is split into Foo and a:b, and each part is
     * lowercased and escaped, giving "foo a\:b". Example for termsFilter: field f with values x
     * and y gives {!terms f=f separator="|"}x|y.
     */
    companion object {
        /** Each word of the query escaped; all of them must match (as prefixes). Blank: everything. */
        private fun String.toSolrQuery(): String =
            trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .joinToString(" ") { ClientUtils.escapeQueryChars(it.lowercase()) }
                .ifEmpty { "*:*" }

        /** Canonical ids hold commas, so the terms parser gets another separator. */
        private fun termsFilter(field: String, values: Collection<String>): String =
            "{!terms f=$field separator=\"|\"}" + values.joinToString("|")
    }
}
