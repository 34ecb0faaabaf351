package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.navigation.NavigationState
import com.welbera.dataprovider.models.Menu
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.ApiService

/** The panel's menus of one type. */
open class RalbeZaViewModel(private val api: ApiService, private val errorHandler: CoroutineExceptionHandler) : ViewModel() {
    private val _menus = MutableLiveData<List<Menu>>()
    val menus: LiveData<List<Menu>> get() = _menus
    val state = NavigationState(menus)

    /** The menus of [type]; all of them when it is null. */
    fun loadMenus(type: Int?) = viewModelScope.launch(Dispatchers.IO + errorHandler) {
        api.getMenus(type).body()?.let { _menus.postValue(it) }
    }
}
