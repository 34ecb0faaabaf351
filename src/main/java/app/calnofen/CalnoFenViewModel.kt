/*
 * Exposes the inherited menu loading with no argument by passing null to the base loadMenus.
 */
package app.calnofen

import app.viewmodel.RalbeZaViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import network.ApiService

/** All of the panel's menus. */
class CalnoFenViewModel(api: ApiService, errorHandler: CoroutineExceptionHandler) : RalbeZaViewModel(api, errorHandler) {
    fun loadMenus() = loadMenus(null)
}
