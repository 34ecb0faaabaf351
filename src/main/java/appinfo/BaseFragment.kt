package appinfo

import androidx.fragment.app.DialogFragment

/** A screen that shows as a dialog when it is added with no container. */
open class BaseFragment : DialogFragment()
