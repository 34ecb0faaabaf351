package app.providers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

/** The app's one factory of view models: each class to its provider. */
class ViewModelFactory(private val providers: Map<Class<out ViewModel>, Provider<out ViewModel>>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        (providers[modelClass] ?: throw IllegalArgumentException("No view model ${modelClass.name}")).get() as T
}
