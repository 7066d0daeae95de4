/*
 * Builds string values for provider request parameters and collects them in separate body and path
 * maps keyed by filter. fillParameterMap renders a value list through evaluateValue, which handles
 * quoting, path encoding, array joining and spreading. It then merges the result into the map
 * chosen by placement, where repeated calls for the same filter accumulate, except for body
 * scalars. mapParameterName later turns each map entry into the API name and its final value,
 * closing arrays with their suffix.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterBuildOptions

import io.ktor.http.encodeURLPath

internal object ApiCallQueryParametersProcessor {
    fun fillParameterMap(
        valueList: List<Any?>,
        parameter: EnrichmentProviderQueryFilter,
        path: MutableMap<EnrichmentProviderQueryFilter, String>,
        body: MutableMap<EnrichmentProviderQueryFilter, String>,
    ) {
        val stringValues = evaluateValue(parameter, valueList)
        fillParameter(parameter, body, path, stringValues)
    }

    fun evaluateValue(
        parameter: EnrichmentProviderQueryFilter,
        valueList: List<Any?>,
        withoutQuotes: Boolean = false,
    ): String {
        val parameterBuildOptions = parameter.parameterBuildOptions
        val inputType = parameter.inputType
        val isValueArray = parameter.isValueArray
        val isPath = parameter.placement == EnrichmentParameterPlacement.PATH
        // Quotes are dropped for path values and whenever the caller or either flag asks for it.
        // Otherwise each value, including each array element, is wrapped in double quotes.
        val quotes = if (
            withoutQuotes
            || isPath
            || inputType.isValueWithoutQuotes
            || parameter.isValueWithoutQuotes
        ) "" else "\""

        // Path values are URL-path encoded one at a time, before any quoting or joining.
        val transform = { value: Any? -> if (isPath) value.toString().encodeURLPath() else value.toString() }

        // For [a, null, b] with quotes on, the null is dropped and the joiner is quote, encoded
        // separator, quote. The outer quotes come from the prefix and postfix, giving "a" sep "b".
        return if (isValueArray && valueList.size > 1) {
            valueList.filterNotNull().joinToString(
                quotes + parameterBuildOptions.separator.encodeURLPath() + quotes,
                quotes, quotes,
                transform = transform,
            )
        } else {
            // A one-element array falls through to here and is handled like a scalar. For spread
            // non-array path values [x, y, z] named id, the result is x&id=y&id=z; nulls are dropped.
            val value = if (parameterBuildOptions.spreading && isPath) {
                // Combines the values from the last one towards the first
                valueList.filterNotNull().map(transform).foldRight(null as String?) { element: String, sum: String? ->
                    if (sum == null) element else evaluateValueWithSpreading(
                        parameter.isValueArray,
                        parameterBuildOptions,
                        sum,
                        element,
                        parameter.apiParameterName
                    )
                }
            } else valueList.firstOrNull()?.toString().orEmpty().let { if (isPath) it.encodeURLPath() else it }

            // A missing or null first value, or no spread value at all, becomes an empty string
            // before quoting, never the text "null".
            quotes + value.orEmpty() + quotes
        }
    }

    private fun fillParameter(
        parameter: EnrichmentProviderQueryFilter,
        body: MutableMap<EnrichmentProviderQueryFilter, String>,
        path: MutableMap<EnrichmentProviderQueryFilter, String>,
        stringValues: String
    ) {
        val parameterBuildOptions = parameter.parameterBuildOptions
        val isBody = parameter.placement == EnrichmentParameterPlacement.BODY
        val paramMap = if (isBody) body else path
        val value = paramMap[parameter]
        // Arrays and non-body values merge with what an earlier call stored for this filter, so
        // call order decides the result. A body scalar simply overwrites it.
        paramMap[parameter] = if (parameter.isValueArray || !isBody) {
            evaluateValueWithSpreading(
                parameter.isValueArray,
                parameterBuildOptions,
                value,
                stringValues,
                parameter.apiParameterName
            )
        } else {
            stringValues
        }
    }

    private fun evaluateValueWithSpreading(
        isValueArray: Boolean,
        parameterBuildOptions: EnrichmentProviderQueryParameterBuildOptions,
        value: String?,
        stringValue: String,
        apiParameterName: String
    ): String = if (isValueArray) {
        val separator = parameterBuildOptions.separator.encodeURLPath()
        val prefix = parameterBuildOptions.prefix.trim()
        // With prefix "[", the first call gives "[a". A second call sees "[a", which is longer
        // than the prefix, so it adds the encoded separator: "[a" + sep + "b". A stored value no
        // longer than the prefix gets no separator.
        var initialValue = value ?: prefix
        if (initialValue.length > prefix.length) {
            initialValue += separator
        }
        initialValue + stringValue
    } else {
        getSingleParameter(stringValue, parameterBuildOptions.spreading, value, apiParameterName)
    }


    fun mapParameterName(entry: MutableMap.MutableEntry<EnrichmentProviderQueryFilter, String>): Pair<String, String> {
        val parameter = entry.key
        val value = entry.value
        val parameterBuildOptions = parameter.parameterBuildOptions
        // Only array values get the trimmed suffix here. With suffix "]", the "[a" + sep + "b"
        // built above closes as "[a" + sep + "b]".
        val newValue = if (parameter.isValueArray) value + parameterBuildOptions.suffix.trim() else value
        return parameter.apiParameterName to newValue
    }

    private fun getSingleParameter(
        stringValues: String,
        spreading: Boolean,
        value: String?,
        apiParameterName: String
    ): String {
        // With spreading, the new value comes first and an earlier non-blank value follows as a
        // repeated parameter. For example, previous "x", new "y" and name id give "y&id=x".
        // Without spreading, or with a blank earlier value, the new value replaces the old one.
        return if (spreading) {
            val filledValue = value.orEmpty()
            if (filledValue.isNotBlank()) {
                stringValues + "&$apiParameterName=$filledValue"
            } else stringValues
        } else {
            stringValues
        }
    }
}
