/*
 * Base RecyclerView holder that sets item_selector as the background of every item view at
 * construction.
 */
package app.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.phtvqd.qd.R

abstract class SelectorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    init {
        view.setBackgroundResource(R.drawable.item_selector)
    }
}
