/*
 * Displays a menu list from a view model built by the injected factory. Menus are requested once
 * the view exists, and selecting an entry writes that entry's id into mainVM.menuChange.
 */
package app.calnofen

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.MenuAdapter
import app.base.BaseMenuFragment
import app.providers.ViewModelFactory

class CalnoFenFragment(
    factory: ViewModelFactory,
    adapter: MenuAdapter
) : BaseMenuFragment(factory, adapter) {

    override val menuViewModel: CalnoFenViewModel by viewModels { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        menuViewModel.loadMenus()
    }

    override fun onItemSelected(position: Int) {
        // A position past the end of the list, or a list that has not loaded yet, is ignored
        // instead of throwing.
        menuViewModel.menus.value?.getOrNull(position)?.let { calnoFen ->
            mainVM.menuChange.value = calnoFen.id
        }
    }

    override fun onItemFocused(position: Int) {}
}
