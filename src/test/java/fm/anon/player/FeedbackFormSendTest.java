/*
 * Sends the feedback form to the local Stub server and reads back what the stub received. A second
 * test checks the failure path with the stub stopped.
 */
package fm.anon.player;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFormSendTest {
    @Test
    public void sendsSaysSentAndCloses() throws Exception {
        FeedbackForm form = Robolectric.buildActivity(FeedbackForm.class).setup().get();
        Button send = form.findViewById(R.id.btnSend);
        // Stub.received() accumulates every request, so only the part after this snapshot belongs
        // to this test.
        String before = Stub.received();
        // With the text box empty, the click sends nothing and the button stays enabled.
        send.performClick();
        assertTrue(send.isEnabled());
        // The ampersand and the nanoTime suffix make a message that must reach the stub intact and
        // cannot match an earlier one.
        String msg = "Привет, студия & " + System.nanoTime();
        ((EditText) form.findViewById(R.id.edtText)).setText(msg);
        send.performClick();
        assertFalse(send.isEnabled());
        assertTrue(Stub.waitFor(form::isFinishing, 5000));
        assertEquals("Сообщение отправлено успешно!", ShadowToast.getTextOfLatestToast());
        String got = Stub.received().substring(before.length());
        // The body must carry the message as the msg field on a single line.
        assertTrue(got, got.contains("\"msg\": \"" + msg + "\"") && got.split("\n").length == 1);
    }

    @Test
    public void failsWithStubDownAndAllowsRetry() throws Exception {
        FeedbackForm form = Robolectric.buildActivity(FeedbackForm.class).setup().get();
        Button send = form.findViewById(R.id.btnSend);
        ((EditText) form.findViewById(R.id.edtText)).setText("test");
        try {
            Stub.stop();
            send.performClick();
            assertTrue(Stub.waitFor(send::isEnabled, 8000));
        } finally {
            // The stub is restarted even when an assertion fails, so later tests find it running.
            Stub.start();
        }
        assertEquals("Ошибка отправки", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
