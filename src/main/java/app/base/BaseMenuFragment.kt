package app.base

import app.navigation.MenuAdapter
import app.navigation.NavigationFragment
import app.providers.ViewModelFactory
import app.viewmodel.RalbeZaViewModel

/** A list of the panel's menus: the menu-list base under the names these screens call it by. */
abstract class BaseMenuFragment(factory: ViewModelFactory, adapter: MenuAdapter) : NavigationFragment(factory, adapter) {
    abstract val menuViewModel: RalbeZaViewModel

    /** The activity's main view model. */
    val mainVM get() = viewModel

    override fun getState() = menuViewModel.state

    override fun onMenuItemSelected(position: Int) = onItemSelected(position)

    override fun onMenuItemFocused(position: Int) = onItemFocused(position)

    abstract fun onItemSelected(position: Int)

    abstract fun onItemFocused(position: Int)
}
