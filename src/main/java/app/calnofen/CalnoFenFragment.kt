package app.calnofen

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.MenuAdapter
import app.navigation.NavigationFragment
import app.providers.ViewModelFactory

class CalnoFenFragment(
    factory: ViewModelFactory,
    adapter: MenuAdapter
) : NavigationFragment(factory, adapter) {

    private val menuViewModel: CalnoFenViewModel by viewModels { factory }

    override fun getState() = menuViewModel.state

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after super.onViewCreated, so the base class's view setup is done first.
        menuViewModel.loadMenus()
    }

    override fun onMenuItemSelected(position: Int) {
        // A stale position or a list that is not loaded yet leaves menuChange untouched.
        menuViewModel.menus.value?.getOrNull(position)?.let { calnoFen ->
            viewModel.menuChange.value = calnoFen.id
        }
    }

    /**
     * Focus changes have no effect here; only selection updates menuChange.
     */
    override fun onMenuItemFocused(position: Int) {}
}
