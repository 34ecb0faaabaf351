package app.di

/** The app's view-model factory, as the chat and search screens name it. */
typealias NavigationViewModelFactory = app.providers.ViewModelFactory
