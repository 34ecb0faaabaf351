package app.factory

/** The app's view-model factory, as the menu screens name it. */
typealias MenuFactory = app.providers.ViewModelFactory
