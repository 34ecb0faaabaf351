/*
 * Wraps a single Theme as a result type that holds nothing else.
 */
package results

import com.welbera.dataprovider.models.Theme

class ThemeResult(val theme: Theme)
