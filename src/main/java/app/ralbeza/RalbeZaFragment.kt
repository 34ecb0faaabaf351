/*
 * Displays menus from RalbeZaViewModel, which is created through the injected factory. After the
 * base view setup it loads menus with argument 3, and a selected entry's id goes to
 * mainVM.menuChange.
 */
package app.ralbeza

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.MenuAdapter
import app.base.BaseMenuFragment
import app.providers.ViewModelFactory
import app.viewmodel.RalbeZaViewModel

class RalbeZaFragment(
    factory: ViewModelFactory,
    adapter: MenuAdapter
) : BaseMenuFragment(factory, adapter) {

    override val menuViewModel: RalbeZaViewModel by viewModels { factory }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        menuViewModel.loadMenus(3)
    }

    override fun onItemSelected(position: Int) {
        // Selections beyond the list, or made before any menus arrive, do nothing.
        menuViewModel.menus.value?.getOrNull(position)?.let { ralbeZa ->
            mainVM.menuChange.value = ralbeZa.id
        }
    }

    /**
     * Focus changes are deliberately ignored.
     */
    override fun onItemFocused(position: Int) {}
}
