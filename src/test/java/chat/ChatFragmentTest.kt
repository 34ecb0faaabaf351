/*
 * Drives the chat dialog opened over the main screen and checks it against the panel's stored
 * messages. Each test first calls open(), which sets chat and waits until the message list holds
 * at least one item. It then types into the input and clicks send, stops the panel, or has the
 * panel reply and push. Results are read back from the latest toast, the input's text, the
 * adapter's count and the panel's JSON messages filtered to the demo account.
 */
package chat

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.main.MainViewModel
import com.phtvqd.qd.R
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import testing.AppTest

@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class ChatFragmentTest : AppTest() {
    private lateinit var chat: ChatFragment
    /**
     * Looked up again on each access, so it reads from the current view of chat; open() must have
     * set chat first.
     */
    private val list get() = chat.requireView().findViewById<RecyclerView>(R.id.message_list)!!
    private val input get() = chat.requireView().findViewById<EditText>(R.id.input)!!

    private fun open() {
        chat = openOverMain(ChatFragment::class.java, 5).second
        waitFor { list.adapter!!.itemCount > 0 }
    }

    /**
     * Reads only rows laid out as children, so the list must be measured and laid out first, as
     * the first test does.
     */
    private fun shownTexts() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text)!!.text.toString() }

    private fun send(text: String) {
        input.setText(text)
        chat.requireView().findViewById<android.view.View>(R.id.send_button)!!.performClick()
    }

    /**
     * The panel's stored messages for the demo account only; after a blank send this must still
     * hold exactly one entry.
     */
    private fun serverMessages() = panel.data().getAsJsonArray("messages").filter { it.asJsonObject["account"].asString == "demo" }

    @Test
    fun messagesOpensTheChatAsADialogListingTheAccountsMessages() {
        open()
        assertTrue(chat.showsDialog && chat.dialog!!.isShowing)
        // Without a measure and layout pass the RecyclerView has no children, and shownTexts()
        // would return an empty list.
        list.measure(0, 0); list.layout(0, 0, 800, 800)
        assertEquals(listOf("Welcome! Write to us here."), shownTexts())
    }

    @Test
    fun aSentMessageIsStoredSaidAndCleared() {
        open()
        send("Channel 4 is frozen")
        waitFor { ShadowToast.getTextOfLatestToast() == "Message Sent Successfully" }
        assertEquals("", input.text.toString())
        assertEquals("Channel 4 is frozen", serverMessages().last().asJsonObject["message"].asString)
        waitFor { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun aBlankMessageIsNotSent() {
        open()
        send("   ")
        assertEquals("Message can't be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(1, serverMessages().size)
    }

    @Test
    fun aFailedSendSaysSoAndKeepsTheText() {
        open()
        panel.stop()
        send("Hello?")
        waitFor { ShadowToast.getTextOfLatestToast() == "Message couldn't be sent" }
        assertEquals("Hello?", input.text.toString())
    }

    @Test
    fun aPushOnTheUsersTopicReloadsTheList() {
        open()
        ViewModelProvider(chat.requireActivity(), component.viewModelFactory)[MainViewModel::class.java].startObserving()
        panel.reply("demo", "We are looking into it")
        // The push is sent again on every check, so a push that comes before the observer is
        // listening cannot leave the wait stuck.
        waitFor {
            panel.push("demo", "New message", "We are looking into it")
            list.adapter!!.itemCount == 2
        }
    }
}
