/*
 * Keeps fixed path and body parameters and, for each source row, turns the mapped column values
 * into a row-specific CurrentRowEnrichmentApiParametersBundle layered over them. Adding or
 * rewriting parameters returns a modified copy.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter

/**
 * Eagerly holds enrichment [Map] parameters; [withCurrentValues] fills them from the current row.
 */
data class EnrichmentApiParametersBundleImpl(
    override val pathParameters: Map<String, String>,
    override val bodyParameters: Map<String, String>,
) : EnrichmentApiParametersBundle {
    override fun withCurrentValues(
        apiParameterColumnIndex: Map<Pair<EnrichmentProviderQueryFilter, String>, Int>,
        sourceRow: List<Any?>,
        withoutQuotes: Boolean,
    ): EnrichmentApiParametersBundle {
        val pathParameters = mutableMapOf<String, String>()
        val bodyParameters = mutableMapOf<String, String>()
        // Each entry pairs a filter and an API name with a column index. An index beyond sourceRow
        // throws, and a value whose text is empty is dropped, so that name stays unset for this
        // row.
        apiParameterColumnIndex.entries
            .mapNotNull { (parameter, columnIndex) ->
                sourceRow[columnIndex].toString().takeIf(String::isNotEmpty)?.let { parameter to it }
            }
            .forEach { (parameter, value) ->
                val (queryFilter, parameterName) = parameter

                // The filter's placement decides which map gets the entry, and the value goes
                // through evaluateValue as a one-element list that respects withoutQuotes.
                when (queryFilter.placement) {
                    EnrichmentParameterPlacement.PATH -> pathParameters
                    EnrichmentParameterPlacement.BODY -> bodyParameters
                }[parameterName] = ApiCallQueryParametersProcessor.evaluateValue(queryFilter, listOf(value), withoutQuotes)
            }

        // This bundle's maps become the static layer, so a row value overrides a fixed one of the
        // same name.
        return CurrentRowEnrichmentApiParametersBundle(
            currentRowPathParameters = pathParameters,
            currentRowBodyParameters = bodyParameters,
            staticPathParameters = this.pathParameters,
            staticBodyParameters = this.bodyParameters,
        )
    }

    /**
     * A pair whose name is already present replaces the old value.
     */
    override fun addPathParameters(newPathParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle =
        copy(pathParameters = pathParameters + newPathParameters)

    override fun addBodyParameters(newBodyParameters: List<Pair<String, String>>): EnrichmentApiParametersBundle =
        copy(bodyParameters = bodyParameters + newBodyParameters)

    override fun containsParameter(apiParameterName: String): Boolean =
        pathParameters.containsKey(apiParameterName) || bodyParameters.containsKey(apiParameterName)

    override fun rewriteBodyParameters(bodyParameters: Map<String, String>): EnrichmentApiParametersBundle =
        copy(bodyParameters = bodyParameters)

    override fun rewritePathParameters(pathParameters: Map<String, String>): EnrichmentApiParametersBundle =
        copy(pathParameters = pathParameters)
}
