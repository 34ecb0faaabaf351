package app.adapter

/** The menu list's rows. */
typealias MenuAdapter = app.navigation.MenuAdapter
