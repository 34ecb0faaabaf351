package app.data

/** An action of the main screen's sidebar. */
data class ChannelOption(val id: Int, val icon: Int)
