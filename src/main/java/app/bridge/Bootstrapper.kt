package app.bridge

/**
 * Start-up step the activity runs before showing its content. What it did cannot be known from the
 * files; this plainest form does nothing, so that start-up goes on (named in the README).
 */
class Bootstrapper {
    fun bootstrap() = Unit
}
