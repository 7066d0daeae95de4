package ai.garrovio.external.calls.request.processor

import io.ktor.http.encodeURLParameter

data class ApiCallPathProcessor(
	val originalPath: String,
) {
	/**
	 * Placeholder names without their braces. The lazy regex stops at the first "}", so
	 * "/users/{id}/posts/{postId}" gives id and postId, and a repeated name is kept once.
	 */
	private val pathParamsToReplace by lazy(LazyThreadSafetyMode.NONE) {
		pathRegexPattern.findAll(originalPath)
			.map { match ->
				val (pathParamToReplace) = match.destructured
				pathParamToReplace.substring(1, pathParamToReplace.length - 1)
			}
			.toHashSet()
	}


	private fun insertParameters(pathParameters: Map<String, String>): String {
		return pathParamsToReplace.fold(originalPath) { path, parameterName ->
			val parameterValue = pathParameters[parameterName]
			if (parameterValue != null) {
				val encodedValue = parameterValue.encodeURLParameter()
				// Every occurrence is replaced. The value is URL-encoded first, so "a/b" becomes
				// "a%2Fb" and cannot add a path segment. A name with no value leaves its "{name}"
				// in the path.
				path.replace("{$parameterName}", encodedValue)
			} else {
				path
			}
		}
	}


	fun embedPathParameter(pathParams: Map<String, String>): String {
		// Filter out any parameters that are also placed in the path
		val pathParameters = if(pathParamsToReplace.isEmpty().not()) {
			// Names used by placeholders are dropped so they are not appended again as query
			// parameters.
			pathParams.filterKeys { !pathParamsToReplace.contains(it) }
		} else {
			pathParams
		}
		// Replace any path parameters that are specified as "{parameterName}" in the original pathString
		val pathWithReplace = if(pathParamsToReplace.isEmpty().not()) {
			insertParameters(pathParams)
		} else {
			originalPath
		}

		// Append the remaining query parameters to the path
		return ParametersEmbedding.embeddPathParameters(pathWithReplace, pathParameters)
	}

	companion object {
		private val pathRegexPattern = "(\\{.*?\\})".toRegex()
	}
}
