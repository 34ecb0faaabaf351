/*
 * Exposes the stored recordings and looks up the channel and programme of whichever recording is
 * selected. Cancel, stop and delete requests go to the recorder on viewModelScope.
 */
package app.recordings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import com.welbera.recording.Recorder
import com.welbera.recording.db.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The recordings, the chosen one's channel and programme, and what can be done with each. */
class RecordingsViewModel(private val database: DPDatabase, private val recorder: Recorder) : ViewModel() {
    val recordings = database.recordingDao().observeAll()
    val selectedRecording = MutableLiveData<Recording>()
    /**
     * Each new selection restarts the lookup on the IO dispatcher and emits one pair. The
     * programme is the one airing at the recording's start; it is null when the channel or its EPG
     * id is missing.
     */
    val channelProgram = selectedRecording.switchMap { recording ->
        liveData(Dispatchers.IO) {
            val channel: ChannelResult? = database.channelDao().getChannel(recording.channelId)
            val program: Program? = channel?.epgChannelId?.let { database.programDao().getProgramAt(it, recording.start) }
            emit(channel to program)
        }
    }

    fun cancelRecording(channelId: Int, id: Int, reason: String) = viewModelScope.launch { recorder.cancel(id) }

    /**
     * stopAndDelete and saveAndCancel differ only in the keep flag passed to recorder.stop; both
     * act on the id alone.
     */
    fun stopAndDelete(channelId: Int, id: Int, reason: String) = viewModelScope.launch { recorder.stop(id, keep = false) }

    fun saveAndCancel(channelId: Int, id: Int, reason: String) = viewModelScope.launch { recorder.stop(id, keep = true) }

    /**
     * Reads the row first, so an id with no row does nothing.
     */
    fun deleteRecording(id: Int) = viewModelScope.launch { database.recordingDao().get(id)?.let { recorder.delete(it) } }
}
