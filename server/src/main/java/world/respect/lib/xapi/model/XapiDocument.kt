package world.respect.lib.xapi.model

/**
 * An xAPI document as stored by a document resource (State, Agent Profile, Activity Profile).
 *
 * @param lastModified epoch milliseconds
 */
class XapiDocument(
    val contentType: String,
    val content: ByteArray,
    val lastModified: Long,
)
