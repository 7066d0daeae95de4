/*
 * Unit tests for the helpers that turn a query's parameters into an external request. They cover
 * the empty-input status, binding parameters to columns, encoding values, embedding values into
 * the body and the path, filling path placeholders, and pagination. parameter and query build a
 * minimal EnrichmentProviderQueryFilter and EnrichmentProviderQuery with defaults (BODY placement,
 * TEXT input, optional, not static, not an array), so each case sets only what it checks. paging
 * is an immutable config that cases vary through copy.
 */
package ai.garrovio.external.calls.request.processor

import ai.garrovio.core.graph.node.api.enums.ContentType
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType.EMPTY_INPUT
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginatorConfig
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement.BODY
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement.PATH
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterBuildOptions
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryPath
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryStatus
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryStatuses
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class RequestProcessorsTest {
    /**
     * The name serves as both the parameter id and its name, so bundles and column maps can key on
     * the plain string.
     */
    private fun parameter(
        name: String,
        placement: EnrichmentParameterPlacement = BODY,
        isRequired: Boolean = false,
        isValueStatic: Boolean = false,
        isValueArray: Boolean = false,
        inputType: PrimitiveType = PrimitiveType.TEXT,
        options: EnrichmentProviderQueryParameterBuildOptions = EnrichmentProviderQueryParameterBuildOptions()
    ) = EnrichmentProviderQueryFilter(
        EnrichmentProviderQueryParameterId(name), name, placement, isRequired, isValueStatic, isValueArray, inputType = inputType, parameterBuildOptions = options
    )

    private fun query(parameters: List<EnrichmentProviderQueryFilter>, statuses: List<EnrichmentProviderQueryStatus> = emptyList()) =
        EnrichmentProviderQuery(EnrichmentProviderQueryId("q"), EnrichmentProviderQueryPath("/q"), queryParameters = parameters, status = EnrichmentProviderQueryStatuses(statuses))

    @Test
    fun `an empty required input gives the query's empty-input status`() {
        // domain is required and page is optional, so only a missing domain should count as empty
        // input.
        val required = listOf(parameter("domain", isRequired = true), parameter("page"))
        // The first map of this bundle holds only page, so the required domain has no value.
        val empty = EnrichmentApiParametersBundleImpl(mapOf("page" to "1"), emptyMap())

        // Once domain has a value, held here in the bundle's second map, handleEmptyStatus returns
        // null.
        assertNull(handleEmptyStatus(query(required), EnrichmentApiParametersBundleImpl(emptyMap(), mapOf("domain" to "\"a\""))))
        // When the query declares its own EMPTY_INPUT status, that status and its message are
        // returned unchanged.
        assertEquals(
            EnrichmentResponseStatus(EMPTY_INPUT, "Give a domain"),
            handleEmptyStatus(query(required, listOf(EnrichmentProviderQueryStatus(EMPTY_INPUT, "Give a domain"))), empty)
        )
        // A declared EMPTY_INPUT status without a message gets "Empty input", and a query that
        // declares none gets defaultEmptyInput.
        assertEquals(EnrichmentResponseStatus(EMPTY_INPUT, "Empty input"), handleEmptyStatus(query(required, listOf(EnrichmentProviderQueryStatus(EMPTY_INPUT))), empty))
        assertEquals(EnrichmentResponseStatus.defaultEmptyInput, handleEmptyStatus(query(required), empty))
    }

    @Test
    fun `only column-bound parameters that are neither static nor manual take a column, which must exist`() {
        val bound = parameter("domain")
        val static = parameter("format", isValueStatic = true)
        // country is an ordinary parameter; it becomes manual only through the isManual flag in
        // its declaration below.
        val manual = parameter("country")
        val config = EnrichmentRowProcessorConfig(
            query(listOf(bound, static, manual)),
            listOf(DeclaredEnrichmentQueryParameter(manual, CompiledField("country", PrimitiveType.TEXT), isManual = true)),
            PrimitiveType.TEXT, EnrichmentApiKeyDescriptor(EnrichmentApiKeyId("k")), DeclaredExternalAPIInfo("GET", "/")
        )
        val declared = config.queryParameters.associateBy { it.parameter.id }
        // All three parameter names point at the same column "site", so only the static and manual
        // flags decide which ones take it.
        val columns = mapOf("domain" to "site", "format" to "site", "country" to "site")

        // Only domain is resolved, to the column index 2, keyed by the pair of parameter and name;
        // format is skipped as static and country as manual.
        assertEquals(mapOf((bound to "domain") to 2), config.evaluateParameter(columns, mapOf("site" to 2), declared))
        // When "site" is missing from the column indices, an IllegalArgumentException names the
        // column and the parameter; the message names domain, the only parameter that was looked
        // up.
        val failure = assertFailsWith<IllegalArgumentException> { config.evaluateParameter(columns, mapOf("other" to 0), declared) }
        assertEquals("Column name 'site' not found for query parameter 'domain'", failure.message)
    }

    @Test
    fun `values are quoted by type, joined as arrays and spread in the path`() {
        val comma = EnrichmentProviderQueryParameterBuildOptions(separator = ",")
        // Each TEXT value in a BODY array is quoted, the null is dropped, and the values are
        // joined with the separator.
        assertEquals("\"a\",\"b\"", ApiCallQueryParametersProcessor.evaluateValue(parameter("tags", isValueArray = true, options = comma), listOf("a", null, "b")))
        // For PATH placement the values are URL-encoded (a space becomes %20) and left unquoted.
        assertEquals("a%20b,c", ApiCallQueryParametersProcessor.evaluateValue(parameter("tags", PATH, isValueArray = true, options = comma), listOf("a b", "c")))
        // Spreading repeats the parameter, joining values with "&id=", so the test compares a set
        // and does not check order.
        val spreadId = parameter("id", PATH, options = EnrichmentProviderQueryParameterBuildOptions(spreading = true))
        val spread = ApiCallQueryParametersProcessor.evaluateValue(spreadId, listOf("x", "y", "z"))
        assertEquals(setOf("x", "y", "z"), spread.split("&id=").toSet())
        // Nulls are dropped before spreading: [null, "x"] gives "x" and an empty list gives "".
        assertEquals(listOf("x", ""), listOf(listOf(null, "x"), emptyList()).map { ApiCallQueryParametersProcessor.evaluateValue(spreadId, it) })
        // NUMBER values stay unquoted, TEXT values are quoted, and withoutQuotes drops the quotes.
        assertEquals("42", ApiCallQueryParametersProcessor.evaluateValue(parameter("size", inputType = PrimitiveType.NUMBER), listOf(42)))
        assertEquals("\"acme\"", ApiCallQueryParametersProcessor.evaluateValue(parameter("name"), listOf("acme")))
        assertEquals("acme", ApiCallQueryParametersProcessor.evaluateValue(parameter("name"), listOf("acme"), withoutQuotes = true))
    }

    @Test
    fun `body parameters are embedded as JSON with grouped keys, other content types keep the body`() {
        // Each value is already a JSON literal, an arrow in a key groups keys into a nested
        // object, and the empty value is meant to be left out.
        val params = mapOf("company->name" to "\"Acme\"", "company->size" to "10", "note" to "\"say \"hi\"\"", "empty" to "")

        // The two company-> keys become one nested object, "empty" is absent, and the inner quotes
        // of the note are escaped while its outer quotes are kept.
        assertEquals(
            """{"company": {"name": "Acme", "size": 10}, "note": "say \"hi\""}""",
            ParametersEmbedding.embeddBodyParameters("{}", ContentType.JSON, params)
        )
        // For TEXT content the body is returned as it was, and the parameters are ignored.
        assertEquals("plain", ParametersEmbedding.embeddBodyParameters("plain", ContentType.TEXT, params))
        // Path parameters are appended with & to an existing query string, and the empty "c" is
        // dropped.
        assertEquals("/a?x=1&b=2", ParametersEmbedding.embeddPathParameters("/a?x=1", mapOf("b" to "2", "c" to "")))
    }

    @Test
    fun `path placeholders take encoded values and leftover parameters become the query string`() {
        val processor = ApiCallPathProcessor("/companies/{domain}/people/{domain}/{role}")

        // Both {domain} placeholders take "a/b" encoded as a%2Fb, {role} has no value and stays as
        // it is, and team matches no placeholder, so it becomes ?team=x.
        assertEquals("/companies/a%2Fb/people/a%2Fb/{role}?team=x", processor.embedPathParameter(mapOf("domain" to "a/b", "team" to "x")))
    }

    private val paging = EnrichmentPaginationConfig(
        pagingSupported = true, maxPageSize = 50, pageNumParamName = "page", pageSizeParamName = "size",
        paginator = EnrichmentPaginatorConfig(
            totalPagesPath = JsonPathExpression("$.meta.pages"),
            currentPagePath = JsonPathExpression("$.meta.current"),
            totalRecordsPath = JsonPathExpression("$.meta.total")
        )
    )

    @Test
    fun `pagination reads totals, the current page and the cursor from the answer`() {
        // $.items is where the page's records are counted.
        val paginator = ApiCallPaginatorProcessor(paging, JsonPathExpression("$.items"))
        // The bundle's first value is the next page, which is the answer's current page plus 1 (2
        // + 1 = 3). The second value is whether more pages remain. The fourth is the number of
        // items on this page, and the fifth is the total.
        assertEquals(PaginationBundle(3, true, null, 2, 5), paginator.pagination("""{"items":[1,2],"meta":{"pages":3,"current":2,"total":5}}""", 1))
        // current equals pages (3 of 3), so no more pages remain.
        assertEquals(PaginationBundle(4, false, null, 1, 5), paginator.pagination("""{"items":[1],"meta":{"pages":3,"current":3,"total":5}}""", 1))
        // Without meta, the next page is the passed page plus 1 (4 + 1 = 5), there are no items,
        // and the total falls back to Int.MAX_VALUE.
        assertEquals(PaginationBundle(5, false, null, 0, Int.MAX_VALUE), paginator.pagination("""{"items":[]}""", 4))

        val cursors = ApiCallPaginatorProcessor(paging.copy(paginator = paging.paginator.copy(cursorPath = JsonPathExpression("$.next"))), JsonPathExpression("$.items"))
        // A non-empty cursor means more pages remain even though pages is 1; with no current page
        // in the answer, the next page is 1 + 1.
        assertEquals(PaginationBundle(2, true, "n2", 1, 5), cursors.pagination("""{"items":[1],"next":"n2","meta":{"pages":1,"total":5}}""", 1))
        // An empty cursor ends the paging even though pages is 3.
        assertEquals(PaginationBundle(2, false, "", 1, 5), cursors.pagination("""{"items":[1],"next":"","meta":{"pages":3,"total":5}}""", 1))
    }

    @Test
    fun `pages fill up to the row cap and carry the paging parameters`() {
        val paginator = ApiCallPaginatorProcessor(paging)
        // The first argument is the cap of 100 rows. Given 80 rows so far, 20 remain; given 10
        // rows, 90 remain, which is limited to maxPageSize 50; given 120 rows, the cap is already
        // passed, so the page size is 0.
        assertEquals(listOf(20, 50, 0), listOf(80, 10, 120).map { paginator.calculatePageSize(100, it) })

        // With no cursor, the page number is sent, followed by the size.
        assertEquals(listOf("page" to "2", "size" to "20"), paginator.buildPagingParameters(2, 20, null, isBody = false))
        // A text cursor takes the place of the page value and is quoted when it goes into the
        // body.
        assertEquals(listOf("page" to "\"t1\"", "size" to "20"), paginator.buildPagingParameters(2, 20, "t1", isBody = true))
        assertEquals(listOf("page" to "t1", "size" to "20"), paginator.buildPagingParameters(2, 20, "t1", isBody = false))
        // A cursor that is a full URL is not sent as a parameter; the page number is sent instead.
        assertEquals(listOf("page" to "2", "size" to "20"), paginator.buildPagingParameters(2, 20, "https://x.test/next", isBody = false))
        // When paging is not supported, only the size is sent, and an empty size name drops the
        // size pair.
        assertEquals(listOf("size" to "20"), ApiCallPaginatorProcessor(paging.copy(pagingSupported = false)).buildPagingParameters(2, 20, null, false))
        assertEquals(listOf("page" to "2"), ApiCallPaginatorProcessor(paging.copy(pageSizeParamName = "")).buildPagingParameters(2, 20, null, false))
    }
}
