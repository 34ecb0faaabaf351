/*
 * Pairs a show flag with a message for a progress event.
 */
package app.main

data class ProgressEvent(
    val show: Boolean,
    val message: String
)
