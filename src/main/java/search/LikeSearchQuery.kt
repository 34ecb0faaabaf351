package search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.welbera.dataprovider.models.SearchResult

/** The pages of a search: results whose name contains [query], by offset. */
class LikeSearchQuery(private val viewModel: SearchViewModel, private val query: String) : PagingSource<Int, SearchResult>() {
    override fun getRefreshKey(state: PagingState<Int, SearchResult>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SearchResult> {
        val offset = params.key ?: 0
        val results = viewModel.search(query, params.loadSize, offset)
        return LoadResult.Page(results, null, if (results.size < params.loadSize) null else offset + results.size)
    }
}

/** The focus handling of the search bar: focusing it clears the details of a result. */
class DetailsFocusHandler(
    binding: com.welbera.androidiptv.databinding.FragmentSearchBinding,
    private val fragment: SearchFragment
) : android.view.View.OnFocusChangeListener {
    override fun onFocusChange(view: android.view.View, hasFocus: Boolean) {
        if (hasFocus) fragment.getDetailsView().clear()
    }
}

/** Dims the view's background; 255 is opaque. */
fun android.view.View.updateBackgroundAlpha(alpha: Int) {
    background?.mutate()?.alpha = alpha
}
