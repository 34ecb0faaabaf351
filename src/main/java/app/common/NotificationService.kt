package app.common

import app.storage.AppSettings
import com.google.gson.Gson
import models.NotificationData
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Push messages from the panel server: one long poll of push.php per subscribed topic. */
class NotificationService(private val settings: AppSettings, http: OkHttpClient) {
    private val http = http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    private val listeners = ConcurrentHashMap<String, (NotificationData) -> Unit>()
    val client = Client()

    fun subscribe(topic: String, listener: (NotificationData) -> Unit) {
        if (listeners.put(topic, listener) == null) client.poll(topic)
    }

    fun unsubscribe(topic: String) {
        listeners.remove(topic)
    }

    inner class Client : Closeable {
        private val executor = Executors.newCachedThreadPool { Thread(it, "push").apply { isDaemon = true } }

        /** Replaced on close, so that the polls started before it end and deliver nothing more. */
        @Volatile
        private var session = Any()

        fun poll(topic: String) {
            val started = session
            executor.execute { poll(topic, started) }
        }

        private fun poll(topic: String, started: Any) {
            var after = -1L
            while (listeners.containsKey(topic) && session === started) {
                try {
                    val url = settings.baseUrl.toHttpUrl().newBuilder().addPathSegment("push.php")
                        .addQueryParameter("topic", topic).addQueryParameter("after", after.toString()).build()
                    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val batch = Gson().fromJson(response.body!!.charStream(), Batch::class.java)
                        after = batch.last
                        if (session === started) batch.messages.forEach { listeners[topic]?.invoke(it) }
                    }
                } catch (e: Exception) {
                    Thread.sleep(5000)
                }
            }
        }

        /** Ends every subscription; the service stays usable for the next ones. */
        override fun close() {
            session = Any()
            listeners.clear()
        }
    }

    /** A poll's answer: the newest message id and the messages after the asked one. */
    private class Batch(val last: Long, val messages: List<NotificationData>)
}
