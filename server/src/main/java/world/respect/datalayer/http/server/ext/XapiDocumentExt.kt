/*
 * Connects Ktor calls to XapiDocument. An incoming body becomes a document stamped with the time
 * it arrived. A loaded document goes back out as raw bytes under its stored Content-Type, not
 * through JSON serialization.
 */
package world.respect.datalayer.http.server.ext

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.util.reflect.typeInfo
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.dataloadstate.ktorserver.respondDataLoadState
import world.respect.lib.xapi.model.XapiDocument

/**
 * A request with no Content-Type header is stored as application/octet-stream. lastModified is the
 * server clock when the request arrives, never a value sent by the client.
 */
suspend fun ApplicationCall.receiveXapiDocument() = XapiDocument(
    contentType = request.headers[HttpHeaders.ContentType] ?: ContentType.Application.OctetStream.toString(),
    content = receive<ByteArray>(),
    lastModified = System.currentTimeMillis(),
)

/**
 * A loaded document answers with its own bytes and Content-Type; every other state as
 * [respondDataLoadState] answers it.
 */
suspend fun ApplicationCall.respondXapiDocument(loadState: DataLoadState<XapiDocument>) {
    respondDataLoadState(
        loadState = if(loadState is DataReadyState) {
            val document = loadState.data
            // Wrapping the bytes as ByteArrayContent, with serializer type OutgoingContent, sends
            // them through unchanged. Keeping lastModified lets respondDataLoadState still set
            // Last-Modified.
            DataReadyState(ByteArrayContent(document.content, ContentType.parse(document.contentType)), loadState.lastModified)
        } else {
            loadState
        },
        serializerTypeInfo = typeInfo<OutgoingContent>(),
    )
}
