package chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welbera.dataprovider.models.Message
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiService
import java.io.IOException

/** The account's messages with its provider, on the panel. */
class ChatViewModel(private val api: ApiService, private val errorHandler: CoroutineExceptionHandler) : ViewModel() {
    private val _messages = MutableLiveData<List<Message>?>()
    val messages: LiveData<List<Message>?> get() = _messages

    fun loadMessages() {
        viewModelScope.launch(Dispatchers.IO + errorHandler) {
            api.getMessages().body()?.let { _messages.postValue(it) }
        }
    }

    /** Whether the panel took the message; the list is loaded again when it did. */
    suspend fun sendMessage(message: String): Boolean {
        val sent = try {
            api.sendMessage(Message(message = message)).isSuccessful
        } catch (e: IOException) {
            false
        }
        if (sent) loadMessages()
        return sent
    }
}
