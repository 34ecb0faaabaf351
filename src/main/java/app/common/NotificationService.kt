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
        if (listeners.put(topic, listener) !== listener) client.poll(topic)
    }

    fun unsubscribe(topic: String) {
        listeners.remove(topic)
    }

    inner class Client : Closeable {
        private val executor = Executors.newCachedThreadPool { Thread(it, "push").apply { isDaemon = true } }

        /** Polls while [topic]'s listener is the one subscribed now; a later subscription polls anew. */
        fun poll(topic: String) = executor.execute {
            val listener = listeners[topic]
            var after = -1L
            while (listener != null && listeners[topic] === listener) {
                try {
                    val url = settings.baseUrl.toHttpUrl().newBuilder().addPathSegment("push.php")
                        .addQueryParameter("topic", topic).addQueryParameter("after", after.toString()).build()
                    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val batch = Gson().fromJson(response.body!!.charStream(), Batch::class.java)
                        after = batch.last
                        if (listeners[topic] === listener) batch.messages.forEach(listener)
                    }
                } catch (e: Exception) {
                    Thread.sleep(5000)
                }
            }
        }

        /** Ends every subscription; the service stays usable for the next ones. */
        override fun close() {
            listeners.clear()
        }
    }

    /** A poll's answer: the newest message id and the messages after the asked one. */
    private class Batch(val last: Long, val messages: List<NotificationData>)
}
