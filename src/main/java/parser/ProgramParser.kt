/*
 * Reads the guide as a stream and turns each programme element into a Program sent down a channel.
 * The producer runs on the IO dispatcher with a 64-item buffer, so parsing pauses once 64
 * programmes wait unread. The download stream is closed when parsing ends or the consumer cancels.
 * Title and description texts attach to the programme opened last, which is sent when its closing
 * tag is reached.
 */
package parser

import android.util.Xml
import com.welbera.dataprovider.models.Program
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import network.ApiService
import org.xmlpull.v1.XmlPullParser
import java.text.SimpleDateFormat
import java.util.Locale

/** Streams the programmes of the panel's XMLTV guide as they are read. */
class ProgramParser(private val api: ApiService) {

    fun parse(scope: CoroutineScope): ReceiveChannel<Program> = scope.produce(Dispatchers.IO, capacity = 64) {
        api.getGuide().byteStream().use { stream ->
            val parser = Xml.newPullParser()
            // A null encoding lets the parser detect it from the document.
            parser.setInput(stream, null)
            // Expects 14 digits of time, a space and a zone offset. A time in any other form makes
            // parse throw, which ends the producer with that exception.
            val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            var program: Program? = null
            // Name of the element whose text is being read. It is cleared at each end tag, so
            // whitespace between elements is never taken as a title or description.
            var tag: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "programme") program = Program(
                            channelId = parser.getAttributeValue(null, "channel"),
                            start = format.parse(parser.getAttributeValue(null, "start"))!!.time,
                            end = format.parse(parser.getAttributeValue(null, "stop"))!!.time
                        )
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "title" -> program?.title = parser.text
                        "desc" -> program?.description = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        // send suspends while the buffer is full. The programme is then cleared,
                        // so any text after it is dropped until the next programme opens.
                        if (parser.name == "programme") program?.let { send(it) }.also { program = null }
                        tag = null
                    }
                }
            }
        }
    }
}
