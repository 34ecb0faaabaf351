/*
 * Opens RalbeZaFragment and CalnoFenFragment in the main screen's content area through a
 * navigation request, and checks the menu rows they list and the id they publish to menuChange.
 * check() runs the same sequence for both: rows shown, first row published, second row clicked,
 * then a later focus on row 0 that must leave the clicked id in place.
 */
package app.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.calnofen.CalnoFenFragment
import app.main.MainViewModel
import app.ralbeza.RalbeZaFragment
import com.phtvqd.qd.R
import com.welbera.androidiptv.main.MainFragment
import navigation.NavRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import testing.AppTest

@Config(qualifiers = "w960dp-h540dp-land-television")
class MenuScreensTest : AppTest() {

    /** The screen in the main screen's content area, as a navigation request puts it there. */
    private fun open(screen: Class<out Fragment>): Pair<RecyclerView, MainViewModel> {
        val activity = startApp()
        val viewModel = ViewModelProvider(activity, component.viewModelFactory)[MainViewModel::class.java]
        // Setting navigation on the activity's view model is what puts the screen in nav_content;
        // no fragment transaction is made here.
        viewModel.navigation.value = NavRequest(screen to null, null to null, false)
        lateinit var list: RecyclerView
        waitFor {
            // The activity's first fragment holds MainFragment as its primary navigation child,
            // and nav_content is looked up inside MainFragment.
            val main = activity.supportFragmentManager.fragments.first().childFragmentManager.primaryNavigationFragment as MainFragment
            val content = main.childFragmentManager.findFragmentById(R.id.nav_content)
            screen.isInstance(content) && content!!.view?.findViewById<RecyclerView>(R.id.content)?.also { list = it } != null
        }
        return list to viewModel
    }

    private fun RecyclerView.titles() = (adapter as MenuAdapter).currentList.map { it.title }

    private fun check(screen: Class<out Fragment>, titles: List<String>, chosenId: Int) {
        val (list, viewModel) = open(screen)
        // A childCount equal to the number of titles means every row has been laid out, so
        // getChildAt(1) below is the second row.
        waitFor { list.titles() == titles && list.childCount == titles.size }
        // On a TV the row the selection rests on opens after a moment: the first one at start.
        waitFor { viewModel.menuChange.value == (list.adapter as MenuAdapter).currentList[0].id }
        list.getChildAt(1).performClick()
        // 32 is the id both screens give their second row, Documentaries.
        waitFor { viewModel.menuChange.value == chosenId }

        val adapter = list.adapter as MenuAdapter
        adapter.onItemFocused!!(0, adapter.currentList[0])
        // Checked at once: focusing row 0 after a click does not publish that row again.
        assertEquals(chosenId, viewModel.menuChange.value)
    }

    @Test
    fun ralbeZaListsItsMenusAndPublishesTheChosenOne() = check(RalbeZaFragment::class.java, listOf("Kids", "Documentaries"), 32)

    @Test
    fun calnoFenListsAllMenusAndPublishesTheChosenOne() = check(CalnoFenFragment::class.java, listOf("Kids", "Documentaries", "Radio"), 32)
}
