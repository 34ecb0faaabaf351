package com.welbera.androidiptv.app.main

/** The app's view-model factory, as the activity and the home screen name it. */
typealias ViewModelFactoryProvider = app.providers.ViewModelFactory
