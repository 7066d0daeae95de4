/*
 * Runs a paginated external search for one input row and turns the returned pages into dictionary
 * entries. Column values from the row fill the request parameters, and each page is sent through
 * EnrichmentService. Responses, metadata and errors are collected until pagination, the row cap or
 * a stop status ends the loop. processRow and processRows share one loop: calculatePageSize, then
 * executeSingleApiCall, then handlePaginationResult, then updateSearchState. SearchContext and
 * ResponseAccumulators are created fresh for each call. totalElements lives on the instance, so
 * the per-node row cap counts elements from every row this processor handles.
 */
package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.EnrichmentQueryType
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.external.calls.processors.row.RowFlowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessingResult
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiSearchRowProcessorConfig
import ai.garrovio.external.calls.request.processor.ApiCallPaginatorProcessor
import ai.garrovio.external.calls.request.processor.ApiCallParameterEvaluator
import ai.garrovio.external.calls.request.processor.ApiCallResponseEvaluator
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundle
import ai.garrovio.external.calls.request.processor.handleEmptyStatus
import ai.garrovio.external.calls.request.processor.PaginationBundle
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.exceptions.enrichment.StopApiCallError
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class APISearchRowProcessor(
    private val config: ApiSearchRowProcessorConfig,
    private val usedFields: List<CompiledField>,
    private val enrichmentApiParametersBundle: EnrichmentApiParametersBundle,
    private val enrichmentService: EnrichmentService
) : RowProcessor, RowFlowProcessor {

    /**
     * Parallel to usedFields, so a name's position here is its position in the source row;
     * evaluateParameterColumnIndexes relies on that order.
     */
    private val columns: List<String> by lazy { usedFields.map { it.name } }
    /**
     * Zipped position by position with the source row in buildDictionaryEntries, so its order must
     * match columns.
     */
    private val types: List<FieldType> by lazy { usedFields.map { it.type } }
    /**
     * Maps a filter and API parameter name to the source row index whose value is put into that
     * parameter by withCurrentValues; it is computed once, on first use.
     */
    private val apiParameterColumnIndex: Map<Pair<EnrichmentProviderQueryFilter, String>, Int> by lazy {
        evaluateParameterColumnIndexes()
    }
    private val declaredQueryParametersById: Map<EnrichmentProviderQueryParameterId, DeclaredEnrichmentQueryParameter> by lazy {
        // associateBy keeps the last parameter when two share an id.
        config.queryParameters.associateBy { it.parameter.id }
    }
    private val enrichmentQuery = config.enrichmentProviderQuery
    private val apiCallParameterEvaluator by lazy { ApiCallParameterEvaluator(enrichmentQuery) }
    private val apiCallResponseEvaluator by lazy { ApiCallResponseEvaluator(enrichmentQuery) }
    /**
     * Created eagerly, unlike the evaluators, because the constructor itself reads
     * paginationConfig and the root path expression.
     */
    private val apiCallPaginatorProcessor = ApiCallPaginatorProcessor(enrichmentQuery.paginationConfig, enrichmentQuery.rootPathExpression())

    private val apiCallMetaProcessor: ApiCallMetaProcessor = ApiCallMetaProcessor(enrichmentQuery.responseMetaConfig)
    /**
     * Generated once per instance, so every request from this processor carries the same
     * requesterId while requestId changes on each call.
     */
    private val requesterId: String = idGenerator.generateId()
    /**
     * Running count of elements returned across all pages and all rows of this instance; it is
     * never reset, and it drives both page sizing and the row cap.
     */
    private val totalElements = AtomicInteger(0)

    private val paginationConfig = enrichmentQuery.paginationConfig

    private val paginationPlacement = paginationConfig.placement
    /**
     * The stricter of the node setting and the provider rate limit; for example, a node limit of
     * 500 and a rate limit of 200 give 200.
     */
    private val nodeMaxRowsPerSearch: Int =
        minOf(config.maxRowsPerSearch, enrichmentQuery.rateLimit.maxRowsPerSearch.limit)

    // === Public entry points ===

    override suspend fun processRow(rowIndex: Int, sourceRow: List<Any?>, totalRequests: Int): RowProcessingResult {
        // Pagination starts from the configured start index, and nextIteration is called before
        // every request, including the first.
        val searchContext = SearchContext(paginationConfig.pageStartIndex)
        val accumulators = ResponseAccumulators()
        while (searchContext.shouldContinue()) {
            searchContext.nextIteration()

            val pageSize = calculatePageSize()
            val callResult = executeSingleApiCall(sourceRow, accumulators, searchContext, pageSize, totalRequests)
            logger.debug { "API Search execution results in '${accumulators.lastResponse()}'" }
            val paginationResult = handlePaginationResult(callResult, searchContext)
            // This is the only step that can end the loop; it sets the flag that shouldContinue
            // reads.
            updateSearchState(searchContext, paginationResult, callResult.stopApiCall)
        }

        // Returns a single result built from every accumulated page, with partialDone false.
        return buildResult(accumulators, sourceRow, false)
    }

    /**
     * Search state is created outside the flow builder. Each emission is built from all responses
     * gathered so far, so later emissions repeat the entries of earlier pages.
     */
    override suspend fun processRows(rowIndex: Int, sourceRow: List<Any?>, totalRequests: Int): Flow<RowProcessingResult> {
        val searchContext = SearchContext(paginationConfig.pageStartIndex)
        val accumulators = ResponseAccumulators()
        return flow {
            while (searchContext.shouldContinue()) {
                searchContext.nextIteration()

                val pageSize = calculatePageSize()
                val callResult = executeSingleApiCall(sourceRow, accumulators, searchContext, pageSize, totalRequests)
                logger.debug { "API Search execution results in '${accumulators.lastResponse()}'" }
                val paginationResult = handlePaginationResult(callResult, searchContext)

                updateSearchState(searchContext, paginationResult, callResult.stopApiCall)

                // Checked after updateSearchState, so the page that ends the loop is emitted only
                // once, by the final emit with partialDone false.
                if (searchContext.shouldContinue()) {
                    emit(buildResult(accumulators, sourceRow, true))
                }
            }
            emit(buildResult(accumulators, sourceRow, false))
        }
    }

    // === API calls and responses processing ===

    internal fun calculatePageSize(): Int {
        // The page size depends on how many elements this instance has already fetched relative to
        // nodeMaxRowsPerSearch.
        return apiCallPaginatorProcessor.calculatePageSize(nodeMaxRowsPerSearch, totalElements.get())
    }

    internal suspend fun executeSingleApiCall(
        sourceRow: List<Any?>,
        accumulators: ResponseAccumulators,
        searchContext: SearchContext,
        pageSize: Int,
        totalRequests: Int
    ): ApiCallResult {
        // Failures are turned into an ApiCallResult instead of being thrown, so the loop always
        // reaches updateSearchState.
        try {
            val response = executeApiRequest(sourceRow, searchContext, pageSize, totalRequests)
            return handleSuccessfulResponse(response, searchContext, accumulators)
        } catch (e: CancellationException) {
            return handleCancellation(e, accumulators)
        } catch (e: Exception) {
            return handleApiError(e, accumulators)
        }
    }

    private suspend fun executeApiRequest(
        sourceRow: List<Any?>,
        searchContext: SearchContext,
        pageSize: Int,
        totalRequests: Int
    ): EnrichmentResponse {
        // The bundle is filled with the row's values first, so the empty check sees real inputs. A
        // non-null status skips the service call entirely, and its stopApiCall flag decides
        // whether the search ends.
        val emptyInputStatus = handleEmptyStatus(enrichmentQuery, enrichmentApiParametersBundle.withCurrentValues(apiParameterColumnIndex, sourceRow))
        if (emptyInputStatus != null) {
            return EnrichmentResponse(
                status = emptyInputStatus
            )
        }

        // When a cursor is present, path holds the cursor itself rather than built path
        // parameters.
        val (path, body) = buildRequestParameters(sourceRow, searchContext, pageSize)
        val request = createEnrichmentRequest(path, body, pageSize, totalRequests)
        logRequest(request)
        val response = enrichmentService.request(request)
        // The raw text is evaluated before logging and pagination, so both see the evaluated
        // response.
        val processedResponse = processResponse(response)
        logResponse(processedResponse)

        return processedResponse
    }

    private fun handleSuccessfulResponse(
        response: EnrichmentResponse,
        searchContext: SearchContext,
        accumulators: ResponseAccumulators
    ): ApiCallResult {
        val stopApiCall = response.status.stopApiCall

        // A null or blank response yields no pagination, so nothing is accumulated and
        // handlePaginationResult returns an empty result.
        val pagination = if (response.response.isNullOrBlank()) null else {
            buildPaginationBundle(response, searchContext, accumulators)
        }
        return ApiCallResult(
            pagination = pagination,
            shouldContinue = !stopApiCall,
            stopApiCall = stopApiCall
        )
    }

    private fun handleCancellation(e: CancellationException, accumulators: ResponseAccumulators): ApiCallResult {
        // The original exception becomes the cause of one with a fixed message, and the search is
        // always stopped.
        val ex = CancellationException("External API Search request was cancelled")
        ex.initCause(e)
        accumulators.addError(ex)
        return ApiCallResult(pagination = null, shouldContinue = false, stopApiCall = true)
    }

    private fun handleApiError(e: Exception, accumulators: ResponseAccumulators): ApiCallResult {
        logger.error(e) { "Error while API Search request: ${e.message}" }
        accumulators.addError(e)
        // Only StopApiCallError ends the search here; other errors are recorded and leave
        // shouldContinue true, but with no pagination.
        val stopApiCall = e is CancellationException || e is StopApiCallError
        return ApiCallResult(
            pagination = null,
            shouldContinue = !stopApiCall,
            stopApiCall = stopApiCall
        )
    }

    private fun buildPaginationBundle(
        response: EnrichmentResponse,
        searchContext: SearchContext,
        accumulators: ResponseAccumulators
    ): PaginationBundle? {
        try {
            // response.response is non-null here because handleSuccessfulResponse only calls this
            // method when the text is not null or blank.
            val pagination = apiCallPaginatorProcessor.pagination(response.response!!, searchContext.currentPageNumber)
            // Only pages with at least one element are kept along with their meta, so empty pages
            // never produce dictionary entries.
            if (pagination.elements > 0) {
                accumulators.addResponse(response)
                val meta = apiCallMetaProcessor.meta(response.response)
                accumulators.addMeta(meta)
            }
            return pagination
        } catch (e: Exception) {
            logger.error(e) { "Error while building pagination for API Search request: ${e.message}" }
            accumulators.addError(e)
            return null
        }
    }

    // === Pagination handling ===

    internal fun handlePaginationResult(
        callResult: ApiCallResult,
        searchContext: SearchContext
    ): PaginationResult {
        val pagination = callResult.pagination ?: return PaginationResult.empty()

        // Compared before the context is updated; for example, current page 1 and nextPage 2 give
        // true, while a repeated page number gives false.
        val pageChanged = searchContext.currentPageNumber != pagination.nextPage
        searchContext.updatePagination(pagination.nextPage, pagination.cursor)

        val elements = if (pagination.elements > 0) {
            searchContext.addElements(pagination.elements)
            // Counts toward the instance-wide total as well as the per-row count, so one row's
            // results reduce what later rows may fetch.
            totalElements.getAndAdd(pagination.elements)
            pagination.elements
        } else 0

        return PaginationResult(
            totalRecords = pagination.totalRecords,
            elementsAdded = elements,
            pageChanged = pageChanged
        )
    }

    // === Search state management ===

    internal fun updateSearchState(
        searchContext: SearchContext,
        paginationResult: PaginationResult,
        stopApiCall: Boolean
    ) {
        // A stop status or stop error ends the search no matter what pagination reported.
        if (stopApiCall) {
            searchContext.forceStop()
            return
        }

        // The first matching branch wins. With totalRecords 120 and 120 row elements, the search
        // stops even if the page changed. If the instance total has reached the cap, it also
        // stops. Otherwise, max-elements pagination continues on a page change even when nothing
        // was added. In any other case, the search continues only if elements were added.
        val shouldContinue = when {
            searchContext.rowPaginationElements >= paginationResult.totalRecords -> false
            totalElements.get() >= nodeMaxRowsPerSearch -> false
            apiCallPaginatorProcessor.runByMaxElements() && paginationResult.pageChanged -> true
            else -> paginationResult.elementsAdded > 0
        }.let { it && apiCallPaginatorProcessor.paginationSupported() }

        searchContext.setShouldContinue(shouldContinue)
    }

    // === Result building ===

    internal fun buildResult(
        accumulators: ResponseAccumulators,
        sourceRow: List<Any?>,
        partialDone: Boolean
    ): RowProcessingResult {
        // Built from every accumulated response, so the stop flag reflects all pages so far.
        val (dictionaryEntries, stopOtherApiCalls) = buildDictionaryEntries(accumulators.responses, sourceRow)
        val error = accumulators.anyError()

        val totalRows = totalElements.get()

        // Any recorded error, even one that let pagination continue, tells the caller to stop
        // further API calls, as does reaching the cap or a stop status.
        val stopApiCalls = totalRows >= nodeMaxRowsPerSearch || stopOtherApiCalls || error != null

        return RowProcessingResult(
            dictionaryEntries = dictionaryEntries,
            stopApiCalls = stopApiCalls,
            error = error?.let(RowProcessingResult.Companion::getCommonAppException),
            meta = accumulators.anyMeta(),
            partialDone = partialDone,
            totalElements = totalRows
        )
    }

    // === API parameters building ===

    private suspend fun buildRequestParameters(
        sourceRow: List<Any?>,
        searchContext: SearchContext,
        pageSize: Int
    ): Pair<String, String> {
        val queryId = enrichmentQuery.id
        // When a cursor comes back, path parameters are not evaluated at all, because the cursor
        // replaces the path.
        val cursor = apiCallParameterEvaluator.checkCursor(searchContext.cursor)

        var currentBundle = enrichmentApiParametersBundle

        if (cursor == null) {
            currentBundle = apiCallParameterEvaluator.evaluatePathParameters(queryId, currentBundle)
        }
        currentBundle = apiCallParameterEvaluator.evaluateBodyParams(queryId, currentBundle)
        // Paging parameters are added before row values are applied, so row values can be
        // substituted into the combined bundle.
        val resultBundle = addPaginationParameters(sourceRow, searchContext.currentPageNumber, pageSize, cursor, currentBundle)
        val body = apiCallParameterEvaluator.buildBodyParametersString(resultBundle.bodyParameters)

        if (cursor != null) {
            return Pair(cursor, body)
        } else {
            val path = apiCallParameterEvaluator.buildPathParametersString(resultBundle.pathParameters)
            return Pair(path, body)
        }
    }

    // === Helper methods ===

    private fun createEnrichmentRequest(
        path: String,
        body: String,
        pageSize: Int,
        totalRequests: Int
    ): EnrichmentRequest {
        // Copies the configured request, replacing only path and body, so method and other
        // settings come from configuration.
        val externalApiRequest = config.externalApiRequest.copy(
            path = path,
            body = body
        )

        return EnrichmentRequest(
            requestId = idGenerator.generateId(),
            requesterId = requesterId,
            providerId = config.key.id,
            providerQueryId = enrichmentQuery.id,
            requestType = EnrichmentQueryType.SEARCH,
            externalApiRequest = externalApiRequest,
            totalRequests = totalRequests,
            rows = pageSize
        )
    }

    private suspend fun processResponse(response: EnrichmentResponse): EnrichmentResponse {
        val responseText = apiCallResponseEvaluator.evaluateResponse(response.rawText)
        return response.copy(response = responseText)
    }

    private fun logRequest(request: EnrichmentRequest) {
        logger.info {
            "APISearchRowProcessor ENRICHER REQUEST(${request.externalApiRequest.method}): ${request.externalApiRequest.path} ${request.externalApiRequest.body}"
        }
    }

    private fun logResponse(response: EnrichmentResponse) {
        logger.info { "APISearchRowProcessor ENRICHER RESPONSE(${response.status}): ${response.response}" }

        // Logged only when the response reports that a paid rule applied.
        if (response.payRuleId != null) {
            logger.info { "APISearchRowProcessor paid API used, rule applied: ${response.payRuleId}" }
        }
    }

    fun addPaginationParameters(
        sourceRow: List<Any?>,
        currentPage: Int,
        pageSize: Int,
        cursor: String?,
        bundle: EnrichmentApiParametersBundle
    ): EnrichmentApiParametersBundle {
        // The final flag tells the paginator whether the parameters will go into the body or the
        // path.
        val pagingParams = apiCallPaginatorProcessor.buildPagingParameters(
            currentPage, pageSize, cursor, paginationPlacement == EnrichmentParameterPlacement.BODY
        )

        // Add pagination parameters
        val updatedBundle = if (paginationPlacement == EnrichmentParameterPlacement.BODY) {
            bundle.addBodyParameters(pagingParams)
        } else {
            bundle.addPathParameters(pagingParams)
        }

        // Replace value with latest row values
        return updatedBundle.withCurrentValues(apiParameterColumnIndex, sourceRow, true)
    }

    private fun evaluateParameterColumnIndexes(): Map<Pair<EnrichmentProviderQueryFilter, String>, Int> {
        // Parameters with no column, or a blank column name, are skipped. toMap keeps the last
        // column when two parameters share an apiParameterName.
        val apiParameterToColumnName = config.queryParameters.mapNotNull { parameter ->
            parameter.column?.name?.takeIf { it.isNotBlank() }?.let { parameter.parameter.apiParameterName to it }
        }.toMap()

        // If column names repeat, associate keeps the highest index.
        val columnNameIndexMap = columns.withIndex().associate { it.value to it.index }

        return config.evaluateParameter(
            apiParameterToColumnName = apiParameterToColumnName,
            columnNameIndexMap = columnNameIndexMap,
            declaredQueryParametersById = declaredQueryParametersById
        )
    }

    // === Dictionary entries building ===

    private fun buildDictionaryEntries(
        responses: List<EnrichmentResponse>,
        sourceRow: List<Any?>
    ): Pair<List<DictionaryEntry>, Boolean> {
        // ORed over every accumulated response, including those that are not successes, so any
        // stop status propagates.
        var anyStatusStopApiCall = false
        // Lazy, so row values are converted only when at least one success entry is built; zip
        // stops at the shorter of the row and the types list.
        val sourceRowWithType by lazy {
            sourceRow.zip(types).map { (v, type) -> v.asStringWithFieldType(type) }
        }

        val entries = buildList {
            responses.forEachIndexed { responseIndex, response ->
                val evaluated = response.response
                val status = response.status
                anyStatusStopApiCall = anyStatusStopApiCall || status.stopApiCall

                // Only successful responses become entries, and responseIndex counts all
                // accumulated responses, so indexes can have gaps.
                if (status.type == EnrichmentResponseStatusType.PROCESSED_SUCCESS) {
                    add(buildNewDictionaryEntry(sourceRowWithType, responseIndex, evaluated, status))
                }
            }
        }

        return entries to anyStatusStopApiCall
    }

    /**
     * The first input is the response index, followed by the typed row values; for response 2 and
     * a two-column row, inputs are "2" and then the two converted values.
     */
    private fun buildNewDictionaryEntry(
        sourceRowWithType: List<String>,
        responseIndex: Int,
        evaluated: String?,
        status: EnrichmentResponseStatus
    ) = DictionaryEntry(
        inputs = Array(sourceRowWithType.size + 1) { index ->
            if (index > 0) sourceRowWithType[index - 1] else responseIndex.toString()
        },
        outputValue = evaluated.asStringWithFieldType(ObjectType.empty),
        status = status.text
    )

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
