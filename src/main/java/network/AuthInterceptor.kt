package network

import app.storage.AppSettings
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/** Sends each call to the panel server of the settings, with the signed-in account unless it names one. */
class AuthInterceptor(private val settings: AppSettings) : Interceptor {
    @Volatile
    private var account: Pair<HttpUrl, AppSettings.Credentials>? = null

    /** Reads the server and the account from the settings again at the next call. */
    fun clearCache() {
        account = null
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val (server, credentials) = account ?: (settings.baseUrl.toHttpUrl() to settings.credentials).also { account = it }
        val url = chain.request().url.newBuilder().scheme(server.scheme).host(server.host).port(server.port)
        if (chain.request().url.queryParameter("username") == null) {
            url.addQueryParameter("username", credentials.username).addQueryParameter("password", credentials.password)
        }
        return chain.proceed(chain.request().newBuilder().url(url.build()).build())
    }
}
