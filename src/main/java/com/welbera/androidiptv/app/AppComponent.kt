/*
 * Builds the app's dependency graph by hand. It creates each shared service lazily on first use
 * and hands them to view models, fragments, activities and background workers through maps of
 * providers and inject methods. One instance lives on the application, so each lazy value exists
 * once per process. The factories call their providers per request, so every view model, fragment
 * and worker is a new object built from the shared services.
 */
package com.welbera.androidiptv.app

import androidx.room.Room
import app.bridge.Bootstrapper
import app.common.NotificationService
import app.logging.AppLogger
import app.main.MainViewModel
import app.providers.AppFragmentFactory
import app.providers.ViewModelFactory
import app.storage.AppSettings
import app.sync.ChannelRepository
import app.sync.ProgramRepository
import app.sync.SyncRepository
import app.worker.AppWorkerFactory
import auth.LoginViewModel
import chat.ChatAdapter
import chat.ChatFragment
import chat.ChatViewModel
import app.navigation.MenuAdapter
import channels.ChannelsFragment
import channels.ChannelsViewModel
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.main.home.HomeFragment
import episodes.EpisodesFragment
import home.HomeViewModel
import mainscreen.OptionsAdapter
import player.MediaPlayer
import search.SearchViewModel
import search.SearchFragment
import ui.search.SearchResultAdapter
import baseplayer.BasePlayerFragment
import baseplayer.BasePlayerViewModel
import catchupplayer.CatchupPlayerViewModel
import movieplayer.MoviePlayerViewModel
import playback.Player
import app.recordings.RecordingsFragment
import app.guide.GuideFragment
import app.guide.GuideViewModel
import app.recordings.RecordingsViewModel
import app.recordings.adapter.RecordingAdapter
import com.welbera.recording.Recorder
import app.calnofen.CalnoFenFragment
import app.calnofen.CalnoFenViewModel
import app.ralbeza.RalbeZaFragment
import app.viewmodel.RalbeZaViewModel
import seasons.SeasonsFragment
import app.adapters.SettingsAdapter
import app.filepicker.FileListAdapter
import app.filepicker.FilePickerFragment
import app.filepicker.FilePickerViewModel
import app.parental.categories.CategoryFragment
import app.parental.categories.CategoryViewModel
import app.parental.changepin.ChangePinFragment
import app.parental.control.ParentalControlFragment
import app.parental.setup.PinSetupFragment
import app.settings.SettingsFragment
import app.settings.SettingsViewModel
import app.speedtest.SpeedTestFragment
import app.speedtest.SpeedTestViewModel
import seasons.SeasonsViewModel
import com.welbera.androidiptv.app.main.MainActivity
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.androidiptv.workmanager.WatchStatusWorker
import com.welbera.dataprovider.local.DPDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import network.ApiService
import network.AuthInterceptor
import okhttp3.OkHttpClient
import parser.ProgramParser
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import splash.SplashViewModel
import javax.inject.Provider

/** The app's composition root: the singletons, the view-model factory and the workers' factory. */
class AppComponent(private val application: IPTVApplication) {
    /**
     * Each lazy is created on first access and kept for this component's life, so all users share
     * one settings object, one database and one HTTP client.
     */
    val settings by lazy { AppSettings(application) }
    /**
     * The database file name; changing it starts from an empty database.
     */
    val database by lazy { Room.databaseBuilder(application, DPDatabase::class.java, "dataprovider.db").build() }
    /**
     * The same interceptor goes into the HTTP client, the login view model and the sync
     * repository, so any state it holds is shared among them.
     */
    val authInterceptor by lazy { AuthInterceptor(settings) }
    /**
     * Only this client carries the auth interceptor; the notification service, the recorder and
     * the speed test each build a plain client of their own.
     */
    val httpClient by lazy { OkHttpClient.Builder().addInterceptor(authInterceptor).build() }

    /** The base URL is a placeholder: [AuthInterceptor] sends each call to the server of the settings. */
    val api: ApiService by lazy {
        // Gson converts the request and response bodies.
        Retrofit.Builder().baseUrl("http://localhost/").client(httpClient)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }
    /**
     * The ProgramParser gets the same API instance as the repository.
     */
    val syncRepository by lazy { SyncRepository(api, database, settings, ProgramParser(api), authInterceptor) }
    val channelRepository by lazy { ChannelRepository(database) }
    val programRepository by lazy { ProgramRepository(database) }
    val notificationService by lazy { NotificationService(settings, OkHttpClient()) }
    /**
     * Created eagerly with the component and passed to the view models that launch coroutines.
     * Uncaught errors in coroutines started with it are reported to AppLogger.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, error -> AppLogger.instance().notifyError(error, null) }

    /**
     * Maps each view model class to a provider. Every provider builds a new instance each time it
     * is called, wired to the shared services above.
     */
    val viewModelFactory by lazy {
        ViewModelFactory(
            mapOf(
                MainViewModel::class.java to Provider {
                    // Needs the application as well as all three repositories, the settings and
                    // the notification service.
                    MainViewModel(application, syncRepository, programRepository, channelRepository, settings, notificationService, exceptionHandler)
                },
                SplashViewModel::class.java to Provider { SplashViewModel(settings) },
                LoginViewModel::class.java to Provider { LoginViewModel(api, settings, authInterceptor, exceptionHandler) },
                ChatViewModel::class.java to Provider { ChatViewModel(api, exceptionHandler) },
                SeasonsViewModel::class.java to Provider { SeasonsViewModel(api, database, settings, exceptionHandler) },
                ChannelsViewModel::class.java to Provider { ChannelsViewModel(database) },
                HomeViewModel::class.java to Provider {
                    HomeViewModel(api, database, settings, exceptionHandler, channelRepository, programRepository)
                },
                SearchViewModel::class.java to Provider { SearchViewModel(api, database, settings, exceptionHandler) },
                MoviePlayerViewModel::class.java to Provider { MoviePlayerViewModel(api, database, settings, exceptionHandler) },
                CatchupPlayerViewModel::class.java to Provider { CatchupPlayerViewModel(settings, database, exceptionHandler) },
                BasePlayerViewModel::class.java to Provider { BasePlayerViewModel(settings, database, exceptionHandler) },
                RecordingsViewModel::class.java to Provider { RecordingsViewModel(database, recorder) },
                GuideViewModel::class.java to Provider { GuideViewModel(application, api, database, settings, recorder, exceptionHandler) },
                RalbeZaViewModel::class.java to Provider { RalbeZaViewModel(api, exceptionHandler) },
                CalnoFenViewModel::class.java to Provider { CalnoFenViewModel(api, exceptionHandler) },
                SettingsViewModel::class.java to Provider { SettingsViewModel(settings, database) },
                FilePickerViewModel::class.java to Provider { FilePickerViewModel(settings) },
                CategoryViewModel::class.java to Provider { CategoryViewModel(database, settings) },
                SpeedTestViewModel::class.java to Provider { SpeedTestViewModel(settings, database, OkHttpClient()) }
            )
        )
    }

    /**
     * Follows the same pattern for fragments: each provider builds a new fragment with the shared
     * view-model factory and, where the screen takes one, a new adapter.
     */
    val fragmentFactory by lazy {
        AppFragmentFactory(
            mapOf(
                ChatFragment::class.java to Provider { ChatFragment(viewModelFactory, ChatAdapter()) },
                SeasonsFragment::class.java to Provider { SeasonsFragment(viewModelFactory) },
                EpisodesFragment::class.java to Provider { EpisodesFragment(viewModelFactory) },
                ChannelsFragment::class.java to Provider { ChannelsFragment(viewModelFactory, MenuAdapter()) },
                HomeFragment::class.java to Provider { HomeFragment(viewModelFactory) },
                RecordingsFragment::class.java to Provider { RecordingsFragment(viewModelFactory, RecordingAdapter()) },
                GuideFragment::class.java to Provider { GuideFragment(viewModelFactory) },
                SearchFragment::class.java to Provider { SearchFragment(viewModelFactory, SearchResultAdapter()) },
                RalbeZaFragment::class.java to Provider { RalbeZaFragment(viewModelFactory, MenuAdapter()) },
                CalnoFenFragment::class.java to Provider { CalnoFenFragment(viewModelFactory, MenuAdapter()) },
                SettingsFragment::class.java to Provider { SettingsFragment(viewModelFactory, SettingsAdapter()) },
                FilePickerFragment::class.java to Provider { FilePickerFragment(viewModelFactory, FileListAdapter()) },
                PinSetupFragment::class.java to Provider { PinSetupFragment(viewModelFactory) },
                ParentalControlFragment::class.java to Provider { ParentalControlFragment(viewModelFactory) },
                ChangePinFragment::class.java to Provider { ChangePinFragment(viewModelFactory) },
                CategoryFragment::class.java to Provider { CategoryFragment(viewModelFactory) },
                SpeedTestFragment::class.java to Provider { SpeedTestFragment(viewModelFactory) }
            )
        )
    }

    /**
     * Declared after the factories that use it. That works because their providers read it only
     * when invoked, which happens after the component is built. It gets its own plain HTTP client.
     */
    val recorder by lazy { Recorder(application, settings, database, OkHttpClient()) }

    /** The preview's player: one for the app, usable again after release. */
    val mediaPlayer by lazy { MediaPlayer(application) }

    /**
     * Each create() on the returned factory builds a new FragmentComponent over this same
     * component.
     */
    fun fragmentComponent() = FragmentComponent.Factory { FragmentComponent(this) }

    /** What the main screen is given: the player, the screens' factory, the sidebar's adapter. */
    class FragmentComponent(private val app: AppComponent) {
        fun interface Factory {
            fun create(): FragmentComponent
        }

        /**
         * MainFragment shares the app-wide view-model factory, fragment factory and preview
         * player, but gets a new options adapter on each inject.
         */
        fun inject(fragment: MainFragment) {
            fragment.viewModelFactory = app.viewModelFactory
            fragment.mediaPlayer = app.mediaPlayer
            fragment.fragmentFactory = app.fragmentFactory
            fragment.optionsAdapter = OptionsAdapter()
        }
    }

    /** A player screen gets the view-model factory and a player of its own. */
    fun inject(fragment: BasePlayerFragment) {
        fragment.viewModelFactory = viewModelFactory
        // A new Player on each injection, so each player screen owns and releases its own. This
        // must run before the fragment's onViewCreated, which requires the player.
        fragment.player = Player(application)
    }

    /**
     * Gives the activity the shared settings, view-model factory and notification service, and a
     * new Bootstrapper on each call.
     */
    fun inject(activity: MainActivity) {
        activity.settings = settings
        activity.bootstrapper = Bootstrapper()
        activity.viewModelFactory = viewModelFactory
        activity.pushNotificationService = notificationService
    }

    /**
     * Keyed by each worker's fully qualified class name, the form in which work requests name
     * their worker class. Each factory captures the shared services its worker needs.
     */
    val workerFactory by lazy {
        AppWorkerFactory(
            mapOf(
                SyncWorker::class.java.name to SyncWorker.WorkerFactory(syncRepository, settings),
                FavoriteWorker::class.java.name to FavoriteWorker.WorkerFactory(api, database),
                WatchStatusWorker::class.java.name to WatchStatusWorker.WorkerFactory(api, database),
                ExternalPlayerWorker::class.java.name to ExternalPlayerWorker.WorkerFactory(settings)
            )
        )
    }
}
