/*
 * Turns parameter maps into a JSON object body or a URL query string. Keys like "group->name"
 * become nested objects built by recursion. Other values pass through quote escaping. All values
 * are inserted as raw text, and empty values are dropped.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.core.graph.node.api.enums.ContentType

object ParametersEmbedding {
    fun embeddBodyParameters(body: String, contentType: ContentType, params: Map<String, String>): String {
        if(params.isEmpty())
            return body

        // Any non-JSON content type returns the body unchanged, even when parameters are given.
        if(contentType != ContentType.JSON)
            return body

        val groupedParams = mutableMapOf<String, MutableMap<String, String>>()
        val flatParams = mutableMapOf<String, String>()

        params.filterValues { it.isNotEmpty() }.forEach{ (key, value) ->
            when {
                // "group->name" keys are collected into a nested object named "group"
                key.contains("->") -> {
                    val internalKeyName = key.substringAfter("->")
                    val groupName = key.substringBefore("->")

                    val internalObject = groupedParams.getOrPut(groupName) { mutableMapOf() }
                    internalObject[internalKeyName] = value
                }
                else -> {
                    flatParams[key] = value.escapeSystemSymbols()
                }
            }
        }

        // Each group is rendered by a recursive call with an empty body, e.g. {"a->x": "1", "b":
        // "2"} becomes {"a": {"x": 1}, "b": 2}; only the first arrow splits, so "a->b->c" nests
        // twice.
        val mappedParams = groupedParams.mapValues { embeddBodyParameters("", contentType, it.value) }

        // A flat key overrides a group of the same name, since the right-hand map wins in plus.
        return internalEmbeddBodyParameters(body, contentType, mappedParams + flatParams)
    }

    // Escapes quotes inside a quoted value; values looking like arrays are left as they are
    private fun String.escapeSystemSymbols(): String {
        return if(
            length > 2 &&
            this[0] != '[' &&
            this.last() != ']'
        ) {
            if(slice(1..length - 2).contains('"'))
                "\"${slice(1..length - 2).replace("\"", "\\\"")}\""
            else this
        } else this
    }

    private fun internalEmbeddBodyParameters(body: String, contentType: ContentType, params: Map<String, String>): String {
        if(params.isEmpty())
            return body

        if(contentType == ContentType.JSON)
            // The output replaces the incoming body entirely, and values are written unquoted, so
            // they must already be JSON literals.
            return "{" + params
                .filterValues { it.isNotEmpty() }
                .map{ (n, v) ->  "\"$n\": $v" }.joinToString(", ") + "}"
        return body
    }

    fun embeddPathParameters(path: String, params: Map<String, String>): String {
        if(params.isEmpty())
            return path

        val paramSeq = params
            .filterValues { it.isNotEmpty() }
            .map{ (name, value) ->  "$name=$value" }.joinToString("&")

        // For example, "/items?x=1" with {p: "2"} gives "/items?x=1&p=2".
        val separator = if (path.contains("?")) "&" else "?"
        return "$path$separator$paramSeq"

    }
}
