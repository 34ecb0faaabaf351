package utils

import android.content.Context
import android.util.TypedValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Runs [block] each time this owner reaches [state], until it falls below it. */
fun LifecycleOwner.launchOnLifecycle(state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit) =
    lifecycleScope.launch { repeatOnLifecycle(state, block) }

/** Collects the newest value while [lifecycle] is started. */
fun <T> Flow<T>.collectOnLifecycle(scope: CoroutineScope, lifecycle: Lifecycle, action: suspend (T) -> Unit) =
    scope.launch { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectLatest(action) } }

/** This size in sp as pixels. */
fun Float.toPx(context: Context) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, context.resources.displayMetrics)
