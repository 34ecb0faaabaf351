/*
 * Hosts a chat screen: it lists messages from ChatViewModel, sends typed text through it, and
 * shows a details dialog for a tapped message. onViewCreated wires the adapter click handler, the
 * send button, the keyboard action and the LiveData observers, then triggers the first load. Each
 * reloadEvent from the activity-scoped MainViewModel triggers another load. Sending runs in a
 * lifecycle coroutine that reports the outcome with a toast and clears the input on success.
 */
package chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.welbera.androidiptv.databinding.FragmentChatBinding
import com.welbera.androidiptv.utils.viewBinding
import app.providers.ViewModelFactory
import app.main.MainViewModel
import appinfo.BaseFragment
import appinfo.ChatDetailsDialog
import com.phtvqd.qd.R

class ChatFragment(
    factory: ViewModelFactory,
    private val adapter: ChatAdapter
) : BaseFragment() {

    private val binding by viewBinding(FragmentChatBinding::bind)
    private val viewModel by viewModels<ChatViewModel> { factory }
    /**
     * Scoped to the activity rather than this fragment, so it is the same instance the activity
     * and its other fragments obtain from the factory.
     */
    private val mainViewModel by viewModels<MainViewModel>({ requireActivity() }) { factory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentChatBinding.bind(
            inflater.inflate(R.layout.fragment_chat, container, false)
        ).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.apply {

            // Set before the adapter is attached to the list, so any message tap opens a fresh
            // ChatDetailsDialog holding that message.
            adapter.onMessageClick = {
                ChatDetailsDialog().apply {
                    message = it
                }.show(childFragmentManager, null)
            }
            messageList.adapter = adapter

            sendButton.setOnClickListener {
                sendMessage(input.text.toString())
            }

            // Returns true for every editor action, so any keyboard action key sends the text and
            // the event is consumed.
            input.setOnEditorActionListener { _, _, _ ->
                sendMessage(input.text.toString())
                return@setOnEditorActionListener true
            }

            getChatViewModel().messages.observe(viewLifecycleOwner) { list ->
                val scrollToLast = adapter.currentList.isEmpty()
                adapter.submitList(list) {
                    if (scrollToLast && list?.isNotEmpty() == true)
                        messageList.smoothScrollToPosition(list.size - 1)
                }
            }

            mainViewModel.reloadEvent.observe(viewLifecycleOwner) {
                getChatViewModel().loadMessages()
            }

            getChatViewModel().loadMessages()
        }
    }

    private fun sendMessage(message: String) {
        // Blank input such as "   " stops here with a toast and never starts the coroutine.
        if (message.isBlank()) {
            Toast.makeText(
                requireContext(),
                "Message can't be empty",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        lifecycleScope.launchWhenStarted {
            // Binding is read once, before the send call, and that same instance is used
            // afterwards to clear the input.
            val chatBinding = binding
            val sendResponse = getChatViewModel().sendMessage(message)

            if (sendResponse) {
                Toast.makeText(
                    requireContext(),
                    "Message Sent Successfully",
                    Toast.LENGTH_LONG
                ).show()
                chatBinding.input.setText("")

                val inputMethodManager =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden only after a successful send; a failure keeps both the
                // text and the keyboard.
                inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 2)
            } else
                Toast.makeText(
                    requireContext(),
                    "Message couldn't be sent",
                    Toast.LENGTH_LONG
                ).show()
        }
    }

    private fun getChatViewModel(): ChatViewModel {
        return viewModel
    }
}
