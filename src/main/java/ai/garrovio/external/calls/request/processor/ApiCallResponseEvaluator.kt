/*
 * Passes a raw response body through the transformer script stored for the query's id. Null input
 * gives null, and with no stored script the text comes back unchanged. Otherwise the body is
 * handed to the script as a JSON string named response.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.script.executor.AppCompiledScript
import ai.garrovio.script.executor.data.AppScriptArgsBundle

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.JsonPrimitive

internal class ApiCallResponseEvaluator(private val enrichmentQuery: EnrichmentProviderQuery) {

    suspend fun evaluateResponse(rawText: String?): String? {
        if (rawText == null) return null

        val script = EnrichmentProviderScriptStore.getResponseBodyTransformerScript(enrichmentQuery.id)
            ?: return rawText

        logger.info { "Evaluating Enrichment response body with script: $rawText" }
        val bundle = AppScriptArgsBundle(
            mapOf(
                "response" to JsonPrimitive(rawText)
            )
        )

        // Any failure from the script run is rethrown here. Callers get the value of the first
        // entry in the script's result map.
        val scriptResult = script.execute(bundle).getOrThrow()
        return scriptResult.entries.first().value
    }


    private companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }
}
