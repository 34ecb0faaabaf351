package common

/** What the backdrop shows: an image, or a video where there is one. */
data class Backdrop(@JvmField val imageUrl: String?, @JvmField val videoUrl: String?)
