/*
 * Tests how APISearchRowProcessor pages through an EnrichmentService for a single input row,
 * either by page number or by following a cursor. search builds a query with a required industry
 * filter bound to industryField, a maxPageSize of 2 and a size parameter named "size". It wraps
 * the given service so that each EnrichmentRequest's externalApiRequest is appended to requests
 * before the call. The tests then compare the recorded paths, the events, the finished entries and
 * the APISearchNode's totalRecords against what the directory or the cursor stub returns.
 */
package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginatorConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentResponseMetaConfig
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryPath
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.finishedEntries
import ai.garrovio.external.calls.industryField
import ai.garrovio.external.calls.processors.row.types.ApiSearchRowProcessorConfig
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.external.calls.runNode
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.stubs.CompanyDirectoryApi
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.FINISHED
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.PENDING
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class APISearchRowProcessorTest {
    private val nodeId = NodeId("search")
    private val flowManager = InMemoryFlowManager(listOf(APISearchNode(nodeId)))
    /**
     * Although the filter is placed in PATH, the recorded paths show its value as the query-string
     * pair industry=Software, after the paging pairs.
     */
    private val industryParameter = EnrichmentProviderQueryFilter(
        EnrichmentProviderQueryParameterId("industry"), "industry", EnrichmentParameterPlacement.PATH, isRequired = true
    )
    /**
     * The recording service appends to this list during runNode, and the assertions read it
     * afterwards.
     */
    private val requests = mutableListOf<ExternalApiRequest>()

    /**
     * maxRowsPerSearch caps the rows gathered for one input row, and paginator selects page-number
     * or cursor paging.
     */
    private fun search(service: EnrichmentService, maxRowsPerSearch: Int = 10, paginator: EnrichmentPaginatorConfig): APISearchRowProcessor {
        val query = EnrichmentProviderQuery(
            id = EnrichmentProviderQueryId("search"),
            path = EnrichmentProviderQueryPath("/companies/search"),
            queryParameters = listOf(industryParameter),
            paginationConfig = EnrichmentPaginationConfig(
                pagingSupported = true, maxPageSize = 2, pageSizeParamName = "size", paginator = paginator
            ),
            responseMetaConfig = EnrichmentResponseMetaConfig(JsonPathExpression("$.meta.total")),
            rootPath = JsonPathExpression("$.data")
        )
        // The recorded paths begin with the query's /companies/search and not with this request's
        // empty path.
        val config = ApiSearchRowProcessorConfig(
            query, listOf(DeclaredEnrichmentQueryParameter(industryParameter, industryField)), ExternalApiRequest("GET", "", ""),
            EnrichmentApiKeyDescriptor(EnrichmentApiKeyId("key")), maxRowsPerSearch
        )
        val recording = object : EnrichmentService {
            override suspend fun request(request: EnrichmentRequest): EnrichmentResponse = service.request(request.also { requests += it.externalApiRequest })
        }
        return APISearchRowProcessor(config, listOf(industryField), EnrichmentApiParametersBundleImpl(emptyMap(), emptyMap()), recording)
    }

    /**
     * These paths match the meta object that CompanyDirectoryApi writes for search answers.
     */
    private val pageNumbers = EnrichmentPaginatorConfig(
        totalPagesPath = JsonPathExpression("$.meta.totalPages"),
        currentPagePath = JsonPathExpression("$.meta.page"),
        totalRecordsPath = JsonPathExpression("$.meta.total")
    )

    @Test
    fun `a search pages by number, reports each page as it comes and keeps the total records`() = runBlocking<Unit> {
        // Software matches Acme, Initech and Hooli. With a page size of 2, that is 2 records on
        // page 1 and 1 on page 2, and totalPages is (3 + 2 - 1) / 2 = 2.
        val events = flowManager.runNode(nodeId, listOf(industryField), listOf(listOf("Software")), search(CompanyDirectoryApi(), paginator = pageNumbers))

        assertEquals(
            listOf("/companies/search?page=1&size=2&industry=Software", "/companies/search?page=2&size=2&industry=Software"),
            requests.map { it.path }
        )
        // Each page gives one PENDING event, and this run expects no FINISHED event.
        assertEquals(listOf(RowReceivedEvent(1, 0, 0, null, PENDING), RowReceivedEvent(1, null, 1, null, PENDING)), events)
        // One entry is stored per page, and its inputs are a running index from "0" followed by
        // the row's industry value.
        assertEquals(listOf(listOf("0", "Software"), listOf("1", "Software")), flowManager.finishedEntries(nodeId).map { it.first })
        // totalRecords comes from $.meta.total (3), not from the count of stored entries (2).
        assertEquals(3, (flowManager.nodes.getValue(nodeId) as APISearchNode).totalRecords)
    }

    @Test
    fun `a search stops at the row cap and finishes the run`() = runBlocking<Unit> {
        // A cap of 2 equals the first page's 2 records, so a single request is made and the run's
        // only event is FINISHED.
        val events = flowManager.runNode(nodeId, listOf(industryField), listOf(listOf("Software")), search(CompanyDirectoryApi(), maxRowsPerSearch = 2, paginator = pageNumbers))

        assertEquals(1, requests.size)
        assertEquals(listOf(FINISHED), events.map { it.status })
    }

    @Test
    fun `a cursor search follows the next-page address each answer gives`() = runBlocking<Unit> {
        val next = "https://directory.test/companies/search?after=Initech"
        // The first answer holds two records and a next URL; the answer for that URL holds one
        // record and an empty next, which ends the paging.
        val cursorApi = object : EnrichmentService {
            override suspend fun request(request: EnrichmentRequest) = EnrichmentResponse(
                EnrichmentResponseStatus(EnrichmentResponseStatusType.PROCESSED_SUCCESS),
                rawText = if (request.externalApiRequest.path == next) """{"data":[{"name":"Hooli"}],"next":"","total":3}"""
                else """{"data":[{"name":"Acme"},{"name":"Initech"}],"next":"$next","total":3}"""
            )
        }
        // With cursorPath set, the paginator reads the next address from $.next instead of
        // counting pages.
        val paginator = EnrichmentPaginatorConfig(cursorPath = JsonPathExpression("$.next"), totalRecordsPath = JsonPathExpression("$.total"))

        flowManager.runNode(nodeId, listOf(industryField), listOf(listOf("Software")), search(cursorApi, paginator = paginator))

        // The second request's path is exactly the cursor URL, with no page, size or industry
        // parameter added.
        assertEquals(listOf("/companies/search?page=1&size=2&industry=Software", next), requests.map { it.path })
        // Two answers give two stored entries, one per answer.
        assertEquals(2, flowManager.finishedEntries(nodeId).size)
    }
}
