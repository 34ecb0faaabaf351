/*
 * Builds a horizontal row holding a stretching text field and a voice button, and passes the
 * field's text changes and focus changes to listeners the owner sets. A click on the voice button
 * first calls the permission callback. That callback answers false until one is set, so voice
 * input does nothing before setCheckPermissionListener is called. Each accepted click creates a
 * new speech recognizer, which writes its best match into the field and destroys itself on a
 * result or an error.
 */
package search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged

/** The search field and its voice button: speech fills the field once the microphone may be used. */
class SearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val input = EditText(context).apply { hint = "Search"; isSingleLine = true }
    private val voice = Button(context).apply { text = "Voice" }
    private var checkPermission: () -> Boolean = { false }

    init {
        // A width of 0 with weight 1 lets the field take all the space the button leaves.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(voice)
        voice.setOnClickListener { if (checkPermission()) listen() }
    }

    fun setOnTextChanged(listener: (String) -> Unit) = input.doAfterTextChanged { listener(it.toString()) }

    fun setCheckPermissionListener(listener: () -> Boolean) {
        checkPermission = listener
    }

    fun setFocusListener(listener: View.OnFocusChangeListener) {
        input.onFocusChangeListener = listener
    }

    private fun listen() {
        // Returns silently when the device has no recognition service, so the click has no effect.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return
        val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                // Only the first hypothesis is used. setText also fires the watcher added by
                // setOnTextChanged, so spoken text is handled like typed text.
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { input.setText(it) }
                recognizer.destroy()
            }

            override fun onError(error: Int) = recognizer.destroy()
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
    }
}
