/*
 * Shows a multi-choice list of the categories of one type and saves which of them are locked.
 * onCreateDialog returns the empty list at once, then a coroutine fills it from CategoryViewModel
 * and checks the ids AppSettings already holds as locked. Save writes the checked rows' ids back
 * through the same settings, matching rows to categories by position.
 */
package app.parental.categories

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.storage.AppSettings
import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.launch

/** The categories of one type (argument "type": 0 live, 1 movies), each checked when the PIN locks it. */
class CategoryFragment(factory: ViewModelProvider.Factory) : DialogFragment() {
    private val viewModel by viewModels<CategoryViewModel> { factory }
    private val type get() = requireArguments().getInt("type")
    /**
     * Empty until the loading coroutine assigns it; save reads whatever it holds at that moment.
     */
    private var categories = emptyList<Category>()
    lateinit var list: ListView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        list = ListView(requireContext()).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        lifecycleScope.launch {
            categories = viewModel.categories(type)
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, categories.map { it.name })
            val locked = viewModel.settings.lockedCategories(type)
            // Index i of categories is row i of the adapter, since both come from this same list.
            categories.forEachIndexed { index, category -> list.setItemChecked(index, category.categoryId in locked) }
        }
        return AlertDialog.Builder(requireContext()).setTitle(if (type == 0) "Live Categories" else "Movie Categories")
            .setView(list)
            .setPositiveButton("Save") { _, _ -> save() }
            .setNegativeButton("Cancel", null)
            .create()
    }

    private fun save() {
        // Replaces the whole locked set of this type rather than adding to it.
        viewModel.settings.setLockedCategories(type, categories.filterIndexed { index, _ -> list.isItemChecked(index) }.map { it.categoryId }.toSet())
        Toast.makeText(requireContext(), "Saved", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Any type other than 0 reads the "movie" categories, and the order getAll returns is the order of
 * the dialog's rows.
 */
class CategoryViewModel(private val database: DPDatabase, val settings: AppSettings) : ViewModel() {
    /** Live categories for type 0, movie categories for 1. */
    suspend fun categories(type: Int) = database.categoryDao().getAll(if (type == 0) "live" else "movie")
}
