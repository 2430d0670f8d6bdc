package world.respect.lib.xapi.exceptions

/**
 * An xAPI error that carries the HTTP status code to answer with.
 */
class XapiException(
    val httpStatusCode: Int,
    message: String,
) : Exception(message)
