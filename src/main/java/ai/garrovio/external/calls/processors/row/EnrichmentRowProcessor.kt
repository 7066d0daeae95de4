package ai.garrovio.external.calls.processors.row

import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.EnrichmentQueryType
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.external.calls.request.processor.ApiCallParameterEvaluator
import ai.garrovio.external.calls.request.processor.ApiCallResponseEvaluator
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundle
import ai.garrovio.external.calls.request.processor.handleEmptyStatus
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.exceptions.PaygateApiException
import ai.garrovio.types.api.exceptions.enrichment.StopApiCallError
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException

/**
 * Turns one source row into one DictionaryEntry by asking an enrichment provider through
 * EnrichmentService. processRow is the entry point: it calls runEnrichment, turns any exception
 * into an error value, and builds the result. The lazy fields below are computed once, on first
 * use, and then reused for every row.
 */
class EnrichmentRowProcessor(private val config: EnrichmentRowProcessorConfig,
                             private val usedFields: List<CompiledField>,
                             private val enrichmentApiParametersBundle: EnrichmentApiParametersBundle,
                             private val enrichmentService: EnrichmentService)
    : RowProcessor {
    /**
     * columns and types run parallel to usedFields, so the row value at index i lines up with
     * columns[i] and types[i].
     */
    private val columns: List<String> by lazy(LazyThreadSafetyMode.NONE) { usedFields.map { it.name } }
    private val types: List<FieldType> by lazy(LazyThreadSafetyMode.NONE) { usedFields.map { it.type } }
    private val enrichmentQuery: EnrichmentProviderQuery = config.enrichmentProviderQuery
    private val declaredQueryParameters: List<DeclaredEnrichmentQueryParameter> = config.queryParameters
    /**
     * Generated once per processor instance, so every request this processor sends carries the
     * same requesterId, while runEnrichment gives each request a fresh requestId.
     */
    private val requesterId: String = idGenerator.generateId()

    private val apiCallParameterEvaluator: ApiCallParameterEvaluator by lazy(LazyThreadSafetyMode.NONE) {
        ApiCallParameterEvaluator(enrichmentQuery)
    }
    private val apiCallResponseEvaluator: ApiCallResponseEvaluator by lazy(LazyThreadSafetyMode.NONE) {
        ApiCallResponseEvaluator(enrichmentQuery)
    }

    /**
     * Maps a (filter, API parameter name) pair to the index of the row column that supplies its
     * value; it is built on first use and shared by all rows.
     */
    private val apiParameterColumnIndex: Map<Pair<EnrichmentProviderQueryFilter, String>, Int> by lazy(LazyThreadSafetyMode.NONE) {
        evaluateParameterColumnIndexes()
    }

    private fun evaluateParameterColumnIndexes(): Map<Pair<EnrichmentProviderQueryFilter, String>, Int> {
        // When column names repeat, associate keeps the last index; for example, columns [a, b, a]
        // give a→2 and b→1.
        val columnNameIndexMap: Map<String, Int> = columns.withIndex().associate { (index, value) -> value to index }
        val apiParameterToColumnName: Map<String, String> =
            declaredQueryParameters.mapNotNull { p -> val name = p.column?.name; if (name.isNullOrBlank()) null else p.parameter.apiParameterName to name }.toMap()
        // declaredQueryParametersById is declared below, but it is lazy, so it is initialised on
        // this first access rather than in declaration order.
        return config.evaluateParameter(apiParameterToColumnName, columnNameIndexMap, declaredQueryParametersById)
    }

    private val declaredQueryParametersById: Map<EnrichmentProviderQueryParameterId, DeclaredEnrichmentQueryParameter> by lazy(LazyThreadSafetyMode.NONE) {
        declaredQueryParameters.associateBy { it.parameter.id }
    }

    /**
     * Returns the bundle filled with this row's values, which are read at the indexes held in
     * apiParameterColumnIndex.
     */
    internal fun currentParametersMap(sourceRow: List<Any?>): EnrichmentApiParametersBundle {
        return enrichmentApiParametersBundle.withCurrentValues(this.apiParameterColumnIndex, sourceRow)
    }

    private suspend fun runEnrichment(sourceRow: List<Any?>, totalRequests: Int): EnrichmentResponse {
        val requestId = idGenerator.generateId()
        val currentParameters = currentParametersMap(sourceRow)
        // A non-null status means the inputs count as empty; the provider is then not called, and
        // the response carries only that status.
        val emptyInputStatus = handleEmptyStatus(enrichmentQuery, currentParameters)
        if (emptyInputStatus != null) {
            return EnrichmentResponse(status = emptyInputStatus)
        }

        val queryId = enrichmentQuery.id
        // The order matters: body parameters are evaluated on the bundle that already holds the
        // evaluated path parameters, and the path and body strings are built only from that final
        // bundle.
        val parameterBundleWithPath = apiCallParameterEvaluator.evaluatePathParameters(queryId, currentParameters)
        val patchedParameterBundle = apiCallParameterEvaluator.evaluateBodyParams(queryId, parameterBundleWithPath)
        val path = apiCallParameterEvaluator.buildPathParametersString(patchedParameterBundle.pathParameters)
        val body = apiCallParameterEvaluator.buildBodyParametersString(patchedParameterBundle.bodyParameters)
        val externalApiRequest = config.externalAPIInfo.buildExternalApiRequestByPathAndBody(path, body, columns, sourceRow)
        logger.info { "EnrichmentRowProcessor ENRICHER REQUEST(${externalApiRequest.method}): ${externalApiRequest.path} ${externalApiRequest.body}" }
        val enrichmentRequest = EnrichmentRequest(
            requestId = requestId,
            requesterId = requesterId,
            providerId = config.key.id,
            providerQueryId = queryId,
            requestType = EnrichmentQueryType.QUERY,
            externalApiRequest = externalApiRequest,
            totalRequests = totalRequests
        )
        val response = enrichmentService.request(enrichmentRequest)
        // The evaluated text replaces response in the returned copy, while status and the other
        // fields stay as the service returned them; the log line below still prints the
        // unevaluated response.
        val responseText = apiCallResponseEvaluator.evaluateResponse(response.rawText)
        logger.info { "EnrichmentRowProcessor ENRICHER RESPONSE(${response.status}): ${response.response}" }

        if (response.payRuleId != null) {
            logger.info { "EnrichmentRowProcessor paid API used, rule applied: ${response.payRuleId}" }
        }

        return response.copy(response = responseText)
    }

    /**
     * Exceptions from runEnrichment are not rethrown: they are kept in exceptionError and handed
     * back inside the RowProcessingResult, so each row yields a result.
     */
    override suspend fun processRow(rowIndex: Int, sourceRow: List<Any?>, totalRequests: Int): RowProcessingResult {
        var response: EnrichmentResponse? = null
        var exceptionError: Exception? = null
        try {
            response = runEnrichment(sourceRow, totalRequests)
        } catch (e: CancellationException) {
            // Cancellation is wrapped in a new CancellationException that has the original as its
            // cause, and it is stored rather than rethrown.
            exceptionError = CancellationException("External Enrichment API request was cancelled").also { it.initCause(e) }
        } catch (e: CommonAppException) {
            logger.warn { "App Exception while Enrichment API request: ${e.message}" }
            exceptionError = e
        } catch (e: Exception) {
            logger.error(e) { "Exception while Enrichment API request: ${e.message}" }
            exceptionError = e
        }
        logger.debug { "Enrichment execution on row $sourceRow results in '${response?.response}'" }

        // On any failure the output becomes an empty string and the status becomes null.
        val (newRow, status) = if (response != null) response.response to response.status else "" to null

        // zip stops at the shorter list, so if sourceRow and usedFields differ in length, the
        // extra values are left out of inputs.
        val dictionaryEntry = DictionaryEntry(
            inputs = sourceRow
                .zip(types)
                .map { (value, type) -> value.asStringWithFieldType(type) }
                .toTypedArray(),
            outputValue = newRow.asStringWithFieldType(config.outputFieldType),
            status = status?.text ?: "" //status is always empty when error occurs
        )

        // Later API calls stop when the provider status asks for it, or when the error is a
        // StopApiCallError or a PaygateApiException; any other error lets them continue.
        val stopOtherApiCalls = status?.stopApiCall == true ||
                exceptionError is StopApiCallError ||
                exceptionError is PaygateApiException

        return RowProcessingResult(
            dictionaryEntry,
            stopApiCalls = stopOtherApiCalls,
            RowProcessingResult.getCommonAppException(exceptionError)
        )
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
