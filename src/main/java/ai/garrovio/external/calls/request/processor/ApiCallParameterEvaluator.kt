/*
 * Prepares the path and body parameters of an external API call for one enrichment provider query.
 * Each evaluate method runs the query's optional transformer script over the current parameters
 * and writes the result back into the bundle. The build methods then render a parameter map into
 * the path string or the body text.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.script.executor.data.AppScriptArgsBundle
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Suppress("MemberVisibilityCanBePrivate")
class ApiCallParameterEvaluator(private val enrichmentQuery: EnrichmentProviderQuery) {

	private val paginationConfig: EnrichmentPaginationConfig = enrichmentQuery.paginationConfig

	/**
	 * Built only on the first buildPathParametersString call; NONE skips locking, so the first
	 * call should not race across threads.
	 */
	private val apiCallPathProcessor: ApiCallPathProcessor by lazy(LazyThreadSafetyMode.NONE) {
		ApiCallPathProcessor(enrichmentQuery.path.expression)
	}

	private val paginationPlacement = paginationConfig.placement

	fun checkCursor(cursor: String?): String? {
		if (cursor == null || paginationPlacement != EnrichmentParameterPlacement.PATH) {
			return null
		}
		return if (cursor.contains("://")) {
			cursor
		} else {
			null
		}
	}


	suspend fun evaluatePathParameters(
		enrichmentProviderQueryId: EnrichmentProviderQueryId,
		currentParameters: EnrichmentApiParametersBundle
	): EnrichmentApiParametersBundle {
		val pathScript = EnrichmentProviderScriptStore.getPathTransformerScript(enrichmentProviderQueryId)
		val pathParams = currentParameters.pathParameters

		val newParams: Map<String, String> = if (pathScript == null) {
			pathParams
		} else {
			logger.info { "Evaluating Enrichment path parameters with script: $pathParams" }
			// Each string value is parsed as JSON, so "5" becomes a number and "[1]" an array
			// before the script sees it.
			val pathArgsBundle = AppScriptArgsBundle(
				pathParams.mapValues { (_, value) -> parseJsonElement(value) }
			)

			// A failed script run is rethrown here instead of falling back to the original
			// parameters.
			pathScript.execute(pathArgsBundle).getOrThrow()
		}

		return currentParameters.rewritePathParameters(newParams)
	}

	fun buildPathParametersString(params: Map<String, String>): String = apiCallPathProcessor.embedPathParameter(params)


	suspend fun evaluateBodyParams(
		enrichmentProviderQueryId: EnrichmentProviderQueryId,
		currentParameters: EnrichmentApiParametersBundle
	): EnrichmentApiParametersBundle {
		val bodyScript = EnrichmentProviderScriptStore.getBodyTransformerScript(enrichmentProviderQueryId)
		val bodyParams = currentParameters.bodyParameters

		val newParams = if (bodyScript == null) {
			bodyParams
		} else {
			logger.info { "Evaluating Enrichment body parameters with script: $bodyParams" }
			val bodyArgsBundle = AppScriptArgsBundle(
				bodyParams.mapValues { (_, value) -> parseJsonElement(value) }
			)

			bodyScript.execute(bodyArgsBundle).getOrThrow()
		}

		return currentParameters.rewriteBodyParameters(newParams)
	}

	/**
	 * Text that is not valid JSON, such as abc, is logged and kept as a string primitive.
	 */
	private fun parseJsonElement(value: String): JsonElement {
		return try {
			Json.parseToJsonElement(value)
		} catch (e: Exception) {
			logger.warn(e) { "Evaluating Enrichment parameters failed to parse to json element: $value, jsonPrimitive fallback" }
			JsonPrimitive(value)
		}
	}


	/**
	 * The query's body template and content type are passed along with the map.
	 */
	fun buildBodyParametersString(params: Map<String, String>): String =
		ParametersEmbedding.embeddBodyParameters(
			body = enrichmentQuery.body.text,
			contentType = enrichmentQuery.body.contentType,
			params = params
		)


	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
