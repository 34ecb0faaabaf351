package app.common

/** The backdrop the main screen shows, as the main view model names it. */
typealias EpgState = common.Backdrop
