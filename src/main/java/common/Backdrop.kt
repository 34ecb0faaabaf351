package common

/** What the backdrop shows: an image, or a video where there is one. */
data class Backdrop(val imageUrl: String?, val videoUrl: String?)
