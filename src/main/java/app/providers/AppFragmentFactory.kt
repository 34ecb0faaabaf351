package app.providers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import javax.inject.Provider

/** The app's one fragment factory: the screens that take constructor arguments, each from its provider. */
class AppFragmentFactory(private val providers: Map<Class<out Fragment>, Provider<out Fragment>>) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        providers[loadFragmentClass(classLoader, className)]?.get() ?: super.instantiate(classLoader, className)
}
