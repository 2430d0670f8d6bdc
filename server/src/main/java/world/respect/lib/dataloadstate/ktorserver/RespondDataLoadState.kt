package world.respect.lib.dataloadstate.ktorserver

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.date.GMTDate
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import world.respect.lib.dataloadstate.DataErrorState
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.dataloadstate.NotModifiedState

/**
 * Answers a load state: data as 200 (sent through content negotiation as [serializerTypeInfo]) with
 * Last-Modified when known, not modified as 304, and an error with its own status and message.
 */
suspend inline fun <reified T> ApplicationCall.respondDataLoadState(
    loadState: DataLoadState<T>,
    serializerTypeInfo: TypeInfo = typeInfo<T>(),
) {
    // DataLoadState is sealed, so this when is exhaustive, and a new state does not compile until
    // it gets a branch here.
    when(loadState) {
        is DataReadyState -> {
            loadState.lastModified?.also {
                // An HTTP date keeps whole seconds only. For example, 12,345 ms is sent as second
                // 12.
                response.header(HttpHeaders.LastModified, GMTDate(it).toHttpDate())
            }
            // Passing the type info explicitly lets an OutgoingContent body go out directly, while
            // a list is serialized.
            respond(HttpStatusCode.OK, loadState.data, serializerTypeInfo)
        }
        is NotModifiedState -> respond(HttpStatusCode.NotModified)
        is DataErrorState -> respondText(
            text = loadState.error.message ?: "",
            status = HttpStatusCode.fromValue(loadState.error.httpStatusCode),
        )
    }
}
