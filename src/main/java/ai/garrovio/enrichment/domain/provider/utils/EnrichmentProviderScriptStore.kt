package ai.garrovio.enrichment.domain.provider.utils

import ai.garrovio.script.executor.AppCompiledScript
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import java.util.concurrent.ConcurrentHashMap

/**
 * The compiled transformer scripts of each query: path parameters, body parameters and response
 * body. A query with no script sends and keeps values as they are.
 */
object EnrichmentProviderScriptStore {
    /**
     * Process-wide maps keyed by query id, shared by every run; ConcurrentHashMap allows reads
     * while scripts are set.
     */
    private val pathScripts = ConcurrentHashMap<EnrichmentProviderQueryId, AppCompiledScript>()
    private val bodyScripts = ConcurrentHashMap<EnrichmentProviderQueryId, AppCompiledScript>()
    private val responseBodyScripts = ConcurrentHashMap<EnrichmentProviderQueryId, AppCompiledScript>()

    /**
     * Sets the query's three scripts; a null removes that script.
     */
    fun setScripts(
        queryId: EnrichmentProviderQueryId,
        pathScript: AppCompiledScript? = null,
        bodyScript: AppCompiledScript? = null,
        responseBodyScript: AppCompiledScript? = null
    ) {
        // Omitted arguments default to null, so they remove that script rather than keep it. Each
        // map is written separately, so the three scripts are not swapped together.
        listOf(pathScripts to pathScript, bodyScripts to bodyScript, responseBodyScripts to responseBodyScript)
            .forEach { (scripts, script) -> if (script == null) scripts.remove(queryId) else scripts[queryId] = script }
    }

    fun getPathTransformerScript(queryId: EnrichmentProviderQueryId): AppCompiledScript? = pathScripts[queryId]

    fun getBodyTransformerScript(queryId: EnrichmentProviderQueryId): AppCompiledScript? = bodyScripts[queryId]

    fun getResponseBodyTransformerScript(queryId: EnrichmentProviderQueryId): AppCompiledScript? = responseBodyScripts[queryId]
}
