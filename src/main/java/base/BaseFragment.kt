package base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** A plain screen; its view models come from the app's factory, set when it is attached. */
open class BaseFragment : Fragment() {
    lateinit var viewModelFactory: ViewModelProvider.Factory
}
