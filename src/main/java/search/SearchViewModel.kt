package search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Search's state, owned by the activity: the channel chosen in the results reaches the main screen. */
class SearchViewModel : ViewModel() {
    val selectedChannel = MutableLiveData<Int?>()
}
