package app.player

/** The main screen's classes under the names the player-side files give them. */
typealias MainViewModel = app.main.MainViewModel
typealias ScreenMode = app.main.ScreenMode
typealias PlayerFragment = com.welbera.androidiptv.main.MainFragment
typealias PlayerEvent = navigation.NavRequest
