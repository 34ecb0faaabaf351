package app.util

/** How video is decoded. */
enum class Decoder { HARDWARE, SOFTWARE }

/** The decoder setting's stored names and the labels shown for them. */
object DecoderNames {
    @JvmStatic
    fun fromName(name: String) = Decoder.valueOf(name)

    @JvmStatic
    fun label(decoder: Decoder) = if (decoder == Decoder.HARDWARE) "Hardware" else "Software"
}
