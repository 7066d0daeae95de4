package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter

/**
 * Provides current row enrichment [Map] parameters.
 */
interface EnrichmentApiParametersBundle {
    /**
     * Parameters that should be replaced in path placeholders {name} -> value
     */
    val pathParameters: Map<String, String>

    /**
     * Parameters that should be added to the request body -> value
     */
    val bodyParameters: Map<String, String>

    /**
     * Get a single path parameter value by name. Implementations may override for lazy evaluation.
     */
    fun singlePathParameter(apiParameterName: String): String? = pathParameters[apiParameterName]

    /**
     * Get a single body parameter value by name. Implementations may override for lazy evaluation.
     */
    fun singleBodyParameter(apiParameterName: String): String? = bodyParameters[apiParameterName]

    /**
     * This method is responsible for replacing raw query parameters ([EnrichmentProviderQueryFilter])
     * with corresponding column values from the current row.
     */
    fun withCurrentValues(
        apiParameterColumnIndex: Map<Pair<EnrichmentProviderQueryFilter, String>, Int>,
        sourceRow: List<Any?>,
        withoutQuotes: Boolean = false,
    ): EnrichmentApiParametersBundle

    /**
     * Adds path parameters to the current row enrichment [Map] parameters.
     */
    fun addPathParameters(newPathParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle

    /**
     * Adds body parameters to the current row enrichment [Map] parameters.
     */
    fun addBodyParameters(newBodyParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle

    /**
     * Replaces the parameters that will be used as path parameters with replacement of placeholders in path {<paramName>: <paramValue>}
     */
    fun rewritePathParameters(pathParameters: Map<String, String>): EnrichmentApiParametersBundle

    /**
     * Replaces the parameters that will be sent in the request body
     */
    fun rewriteBodyParameters(bodyParameters: Map<String, String>): EnrichmentApiParametersBundle

    /**
     * Checks that the requested parameter is present among the path or body parameters
     */
    fun containsParameter(apiParameterName: String): Boolean
}
