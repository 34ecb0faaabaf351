/*
 * Lists files by name in menu-row views and reports the clicked file through onFileSelected.
 * updateItems sorts the given list in place by name, keeps that same list and redraws every row.
 */
package app.filepicker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.phtvqd.qd.R
import java.io.File

/** The folders of the picker's current directory; a chosen one goes to [onFileSelected]. */
class FileListAdapter : RecyclerView.Adapter<FileListAdapter.FileHolder>() {
    var onFileSelected: ((File) -> Unit)? = null
    private var items = mutableListOf<File>()

    fun updateItems(items: MutableList<File>) {
        // sortBy uses String comparison, which is case-sensitive, so "Zoo" comes before "apps".
        this.items = items.apply { sortBy { it.name } }
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FileHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false) as TextView)

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val file = items[position]
        holder.text.text = file.name
        // The listener keeps the file bound here.
        holder.text.setOnClickListener { onFileSelected?.invoke(file) }
    }

    class FileHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
