/*
 * Holds one row's parameter values layered over static ones, and lookups prefer the row value when
 * both layers share a name. The merged maps are built once on first access, and each add or
 * rewrite returns a new copy instead of changing this one.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter

/**
 * Incrementally provides current row enrichment [Map] parameters.
 */
data class CurrentRowEnrichmentApiParametersBundle(
    private val currentRowPathParameters: Map<String, String>,
    private val currentRowBodyParameters: Map<String, String>,
    private val staticPathParameters: Map<String, String>,
    private val staticBodyParameters: Map<String, String>,
) : EnrichmentApiParametersBundle {

    /**
     * Static entries sit on the left so row entries override them, for example static {id=1} plus
     * row {id=2} gives {id=2}.
     */
    override val pathParameters by lazy(LazyThreadSafetyMode.NONE) { staticPathParameters + currentRowPathParameters }
    override val bodyParameters by lazy(LazyThreadSafetyMode.NONE) { staticBodyParameters + currentRowBodyParameters }

    override fun singlePathParameter(apiParameterName: String): String? =
        currentRowPathParameters[apiParameterName] ?: staticPathParameters[apiParameterName]

    override fun singleBodyParameter(apiParameterName: String): String? =
        currentRowBodyParameters[apiParameterName] ?: staticBodyParameters[apiParameterName]

    /**
     * Returns itself because the row values are already filled, so a second call does not read
     * sourceRow again.
     */
    override fun withCurrentValues(
        apiParameterColumnIndex: Map<Pair<EnrichmentProviderQueryFilter, String>, Int>,
        sourceRow: List<Any?>,
        withoutQuotes: Boolean,
    ): EnrichmentApiParametersBundle = this

    /**
     * Stores the merged map plus the new pairs as the row layer, so a new pair replaces any
     * earlier value under its name.
     */
    override fun addPathParameters(newPathParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle =
        copy(currentRowPathParameters = pathParameters + newPathParameters)

    override fun addBodyParameters(newBodyParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle =
        copy(currentRowBodyParameters = bodyParameters + newBodyParameters)

    override fun containsParameter(apiParameterName: String): Boolean =
        pathParameters.containsKey(apiParameterName) || bodyParameters.containsKey(apiParameterName)

    /**
     * Clears the static layer so that only the given map remains.
     */
    override fun rewriteBodyParameters(bodyParameters: Map<String, String>): EnrichmentApiParametersBundle =
        copy(currentRowBodyParameters = bodyParameters, staticBodyParameters = mapOf())

    override fun rewritePathParameters(pathParameters: Map<String, String>): EnrichmentApiParametersBundle =
        copy(currentRowPathParameters = pathParameters, staticPathParameters = mapOf())
}
