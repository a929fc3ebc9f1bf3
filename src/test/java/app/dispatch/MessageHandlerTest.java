/*
 * Checks that post only queues the message: the delegate is replaced after posting but before the
 * main looper is idled. The message therefore reaches the second list and not the first, which
 * shows the delegate is read when the message runs.
 */
package app.dispatch;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

    @Test
    public void aPostedMessageReachesTheDelegateCurrentWhenItRuns() {
        MessageHandler handler = new MessageHandler(Looper.getMainLooper());
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        handler.delegate = first::add;
        handler.post("<lkkast/>");
        handler.delegate = second::add;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, first.size());
        assertEquals("<lkkast/>", second.get(0));
    }
}
