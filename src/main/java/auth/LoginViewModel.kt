/*
 * Signs an account in against the panel. On success it stores the credentials, user, server and
 * user config in the app settings, clears the auth interceptor's cache, and reports true through a
 * LiveData that emits once.
 */
package auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import app.storage.AppSettings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import network.ApiService
import network.AuthInterceptor

/**
 * loginState is read from the settings once, when the view model is built; each login call returns
 * a new LiveData.
 */
class LoginViewModel(
    private val api: ApiService,
    private val settings: AppSettings,
    private val authInterceptor: AuthInterceptor,
    @JvmField val errorHandler: CoroutineExceptionHandler
) : ViewModel() {

    /** Whether an account is signed in already. */
    @JvmField
    val loginState: LiveData<Boolean> = MutableLiveData(settings.user != null)

    /** Signs in at the panel; a good account is stored with its user, server and user config. */
    fun login(username: String, password: String): LiveData<Boolean> = liveData(Dispatchers.IO + errorHandler) {
        // body() is null for a non-2xx response, and that null is handled by the failure branch
        // below.
        val answer = api.login(username, password).body()
        // Only an auth value of exactly 1 counts as a sign-in; a null answer or null user info
        // fails here as well.
        if (answer?.userInfo?.auth != 1) {
            emit(false)
            return@liveData
        }
        settings.credentials = AppSettings.Credentials(username, password)
        settings.user = answer.userInfo
        settings.server = answer.serverInfo
        settings.setUserConfig(answer.userConfig)
        // Runs only on success, after every setting above has been written.
        authInterceptor.clearCache()
        emit(true)
    }
}
