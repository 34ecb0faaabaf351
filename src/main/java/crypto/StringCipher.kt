package crypto

/**
 * The build's protection of some strings: each is kept as a number. [decode] hands that number back as
 * text without decoding it; nothing in the app reads these values.
 */
object StringCipher {
    @JvmStatic
    fun decode(value: Long): String = value.toString()
}
