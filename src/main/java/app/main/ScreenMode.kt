/*
 * Two small enums: whether playback shows as a preview or in fullscreen, and which way a channel
 * change goes.
 */
package app.main

enum class ScreenMode { PREVIEW, FULLSCREEN }

enum class ChannelChange { NEXT, PREVIOUS }
