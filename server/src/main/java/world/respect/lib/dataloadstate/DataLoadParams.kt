package world.respect.lib.dataloadstate

import io.ktor.http.Headers

/**
 * Carries the request's headers to a resource, so that it can honour conditional headers such as
 * If-Modified-Since.
 */
data class DataLoadParams(
    val headers: Headers = Headers.Empty,
)
