package app.storage

import app.common.SingleLiveEvent

/** The single-shot LiveData, under the name the settings screen gives it. */
class ObservableLiveData<T> : SingleLiveEvent<T>()
