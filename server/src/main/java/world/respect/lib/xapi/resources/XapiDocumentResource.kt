package world.respect.lib.xapi.resources

import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.model.XapiAgent
import world.respect.lib.xapi.model.XapiDocument
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * The calls shared by the xAPI document resources (State, Agent Profile, Activity Profile).
 *
 * @param S the parameters that select one document
 * @param M the parameters that select the documents whose ids are listed
 */
interface XapiDocumentResource<S, M> {

    suspend fun get(params: S, loadParams: DataLoadParams): DataLoadState<XapiDocument>

    suspend fun getMultipleDocuments(params: M, loadParams: DataLoadParams): DataLoadState<List<String>>

    suspend fun post(params: S, document: XapiDocument)

    suspend fun put(params: S, document: XapiDocument)

    suspend fun delete(params: S)
}

/**
 * A parameter given with an empty value counts as present. Only an absent one throws 400.
 */
internal fun Parameters.required(name: String): String =
    this[name] ?: throw XapiException(400, "Missing required parameter: $name")

internal fun Parameters.agent(json: Json): XapiAgent = try {
    // A kotlinx SerializationException is an IllegalArgumentException, so malformed JSON, wrong
    // types and, with the default Json, unknown keys all become a 400.
    json.decodeFromString<XapiAgent>(required("agent"))
} catch(e: IllegalArgumentException) {
    throw XapiException(400, "Invalid agent parameter: ${e.message}")
}

/**
 * The since parameter as epoch milliseconds, or null when not given.
 */
internal fun Parameters.since(): Long? = this["since"]?.let {
    try {
        // Needs a full ISO-8601 instant with a time and a zone. A date alone fails with 400.
        Instant.parse(it).toEpochMilli()
    } catch(e: DateTimeParseException) {
        throw XapiException(400, "Invalid since parameter: $it")
    }
}
