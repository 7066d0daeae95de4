// Runs one node of each kind over a few rows, through the executor and the stand-ins in stubs/.
package ai.garrovio.example

import ai.garrovio.core.graph.introspection.field.AIFieldDeclaration
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginatorConfig
import ai.garrovio.enrichment.domain.provider.config.EnrichmentResponseMetaConfig
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryPath
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.external.calls.ExternalNodeApiCallsExecutor
import ai.garrovio.external.calls.converter.convertRequestDescriptorToAIRequestConfig
import ai.garrovio.external.calls.processors.row.APITableRowProcessor
import ai.garrovio.external.calls.processors.row.EnrichmentRowProcessor
import ai.garrovio.external.calls.processors.row.ExternalAPIRowProcessor
import ai.garrovio.external.calls.processors.row.GPTRowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.external.calls.processors.row.apisearch.APISearchRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.external.calls.processors.row.types.ApiSearchRowProcessorConfig
import ai.garrovio.external.calls.processors.row.types.ApiTableProcessorConfig
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.nodes.descriptors.AIPromptedSchemaDescriptor
import ai.garrovio.graph.nodes.descriptors.AIStructuredOutputDescriptor
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.graph.nodes.dictionary.ProcessingRow
import ai.garrovio.stubs.CompanyDirectoryApi
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.stubs.PromptFillingGPTManager
import ai.garrovio.types.api.external.AllAtOnce
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking

/**
 * Three text columns shared by the runs below: name and industry feed the prompt of the tagline
 * run, domain the two lookups, and industry the search.
 */
private val name = CompiledField("name", PrimitiveType.TEXT)
private val domain = CompiledField("domain", PrimitiveType.TEXT)
private val industry = CompiledField("industry", PrimitiveType.TEXT)
/**
 * One key descriptor serves every run that needs one: the GPT processor gets its id, and the
 * enrichment and search configs get the whole descriptor.
 */
private val key = EnrichmentApiKeyDescriptor(EnrichmentApiKeyId("directory-key"))

/**
 * Each list becomes a ProcessingRow that takes its position as the first argument, so
 * rows(listOf("Acme", "Software"), listOf("Globex", "Energy")) gives ProcessingRow(0, [Acme,
 * Software]) and ProcessingRow(1, [Globex, Energy]).
 */
private fun rows(vararg values: List<Any?>) = values.mapIndexed { index, row -> ProcessingRow(index, row) }

/**
 * Builds a required parameter placed in the path, whose id and API name are both the given name;
 * the lookup query uses it for "domain" and the search query for "industry".
 */
private fun pathParameter(parameterName: String) = EnrichmentProviderQueryFilter(
    id = EnrichmentProviderQueryParameterId(parameterName),
    apiParameterName = parameterName,
    placement = EnrichmentParameterPlacement.PATH,
    isRequired = true
)

/**
 * runBlocking lets the suspending run helper be called, and the five runs go one after another in
 * the order written.
 */
fun main() = runBlocking {
    // The single directory instance is the call function of the external API and table processors
    // (directory::call) and is handed whole to the enrichment and search processors.
    val directory = CompanyDirectoryApi()
    // Every id passed to run must appear here, because run reads the node back with getValue,
    // which throws NoSuchElementException for an unknown key.
    val nodes = listOf(
        DictionaryProvidingNode(NodeId("tagline")),
        DictionaryProvidingNode(NodeId("company-info")),
        APITableNode(NodeId("software-table")),
        DictionaryProvidingNode(NodeId("company-lookup")),
        APISearchNode(NodeId("software-search"))
    )
    // The flow manager holds the nodes and the finished dictionaries, which run prints after each
    // execution; the executor is built on the same instance.
    val flowManager = InMemoryFlowManager(nodes)
    val executor = ExternalNodeApiCallsExecutor(flowManager)

    // Wraps the rows with their count, the fields and an empty-input flag that is true when any
    // row value is an empty string, then prints each event, the stored entries and the node's
    // type.
    suspend fun run(nodeId: String, fields: List<CompiledField>, data: List<ProcessingRow>, processor: RowProcessor) {
        val id = NodeId(nodeId)
        // The header shows the node id and the simple class name of its processor, for example "==
        // tagline (GPTRowProcessor)".
        println("== $nodeId (${processor::class.simpleName})")
        executor.startExternalCallExecution(
            nodeId = id,
            data = DataForExternalCalls(data, data.size, fields, data.any { row -> row.values.any { it == "" } }),
            updateMode = AllAtOnce,
            flow = FlowCollector { event -> println("  event: $event") },
            rowProcessor = processor
        )
        // A node with no finished dictionary prints no entries, and toList gives the inputs a
        // readable printed form.
        flowManager.finishedDictionaries[id]?.mapping?.forEach { entry ->
            println("  entry: ${entry.inputs.toList()} -> ${entry.outputValue} [${entry.status}]")
        }
        // Nodes start with PrimitiveType.default, so this prints another type only when the run
        // put a replaced node in place.
        println("  inferred type: ${flowManager.nodes.getValue(id).targetType}")
    }

    // Declares one manual text field, "tagline", with an empty prompted schema; it is converted
    // once here and the same config goes to the GPT processor.
    val aiDescriptor = AINodeRequestConfigDescriptor(
        model = "example-model",
        structuredOutput = AIStructuredOutputDescriptor(
            manualFields = listOf(AIFieldDeclaration("tagline", PrimitiveType.TEXT)),
            promptedSchema = AIPromptedSchemaDescriptor.empty
        )
    )
    val aiRequestConfig = aiDescriptor.convertRequestDescriptorToAIRequestConfig()
    // Prints whether the converted config asks for TEXT or JSON_SCHEMA output.
    println("AI request structured output: ${aiRequestConfig.structuredOutput.type}")

    // Each of the two rows gives values for the prompt's {name} and {industry} fields, and the
    // output type is text.
    run(
        "tagline", listOf(name, industry), rows(listOf("Acme", "Software"), listOf("Globex", "Energy")),
        GPTRowProcessor("{name} leads {industry}", listOf(name, industry), PromptFillingGPTManager(), PrimitiveType.TEXT, key.id, aiRequestConfig)
    )
    // buildExternalApiRequest puts the URL-encoded row value in place of {domain}, so the first
    // row gives the path /companies/lookup?domain=acme.com.
    run(
        "company-info", listOf(domain), rows(listOf("acme.com"), listOf("hooli.com")),
        ExternalAPIRowProcessor(ApiRowProcessorConfig(DeclaredExternalAPIInfo("GET", "/companies/lookup?domain={domain}")), listOf(domain), directory::call)
    )
    // rows(emptyList()) gives one row with no values, so the data has a size of 1 and no fields,
    // and the fixed path needs no substitution.
    run(
        "software-table", emptyList(), rows(emptyList()),
        APITableRowProcessor(ApiTableProcessorConfig(DeclaredExternalAPIInfo("GET", "/companies/search?industry=Software")), directory::call)
    )

    // A query with one required path parameter, "domain"; every other setting keeps its default,
    // so paging is off and the rate limit is Int.MAX_VALUE.
    val lookupQuery = EnrichmentProviderQuery(
        id = EnrichmentProviderQueryId("lookup"),
        path = EnrichmentProviderQueryPath("/companies/lookup"),
        queryParameters = listOf(pathParameter("domain"))
    )
    // The second row is an empty string, which makes the run's empty-input flag true; the declared
    // parameter binds the query's only filter to the domain column.
    run(
        "company-lookup", listOf(domain), rows(listOf("initech.com"), listOf(""), listOf("nowhere.io")),
        EnrichmentRowProcessor(
            EnrichmentRowProcessorConfig(
                lookupQuery, listOf(DeclaredEnrichmentQueryParameter(lookupQuery.queryParameters[0], domain)),
                PrimitiveType.TEXT, key, DeclaredExternalAPIInfo("GET", "/companies/lookup")
            ),
            listOf(domain), EnrichmentApiParametersBundleImpl(emptyMap(), emptyMap()), directory
        )
    )

    // A paged search: pages of at most 2 rows, the size sent as "size", the page as "page" from 1.
    // "$.meta.totalPages" parses to the steps [meta, totalPages], and the records are read from
    // "$.data".
    val searchQuery = EnrichmentProviderQuery(
        id = EnrichmentProviderQueryId("search"),
        path = EnrichmentProviderQueryPath("/companies/search"),
        queryParameters = listOf(pathParameter("industry")),
        paginationConfig = EnrichmentPaginationConfig(
            pagingSupported = true,
            maxPageSize = 2,
            pageSizeParamName = "size",
            paginator = EnrichmentPaginatorConfig(
                totalPagesPath = JsonPathExpression("$.meta.totalPages"),
                currentPagePath = JsonPathExpression("$.meta.page"),
                totalRecordsPath = JsonPathExpression("$.meta.total")
            )
        ),
        responseMetaConfig = EnrichmentResponseMetaConfig(JsonPathExpression("$.meta.total")),
        rootPath = JsonPathExpression("$.data")
    )
    // A single row with "Software" fills the industry parameter; the config caps the rows read per
    // search at 10.
    run(
        "software-search", listOf(industry), rows(listOf("Software")),
        APISearchRowProcessor(
            ApiSearchRowProcessorConfig(
                searchQuery, listOf(DeclaredEnrichmentQueryParameter(searchQuery.queryParameters[0], industry)),
                ExternalApiRequest("GET", "", ""), key, maxRowsPerSearch = 10
            ),
            listOf(industry), EnrichmentApiParametersBundleImpl(emptyMap(), emptyMap()), directory
        )
    )
}
