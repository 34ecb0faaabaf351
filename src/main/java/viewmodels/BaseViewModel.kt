package viewmodels

import app.common.SingleLiveEvent
import app.details.MediaViewModel
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import fragments.BasePresenter
import kotlinx.coroutines.CoroutineExceptionHandler
import network.ApiService

/** A list-with-details screen's view model: what the details panel is asked to show. */
abstract class BaseViewModel(api: ApiService, database: DPDatabase, settings: AppSettings, errorHandler: CoroutineExceptionHandler) :
    MediaViewModel(api, database, settings, errorHandler), BasePresenter {
    override val detailsRequest = SingleLiveEvent<DetailsRequest>()

    /** Type 1 is a movie id, 2 a series id, 4 an app. */
    data class DetailsRequest(val type: Int, val data: Any)
}
