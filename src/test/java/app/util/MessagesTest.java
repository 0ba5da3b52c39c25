package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void fatalErrorDialogShowsItsTitleAndHtmlMessage() {
        Messages.showFatalErrorDialog(RuntimeEnvironment.getApplication(), "<b>bad</b> state");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is fixed; only the message comes from the caller.
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The message is rendered as HTML, so the tags are dropped and only their text remains.
        assertEquals("bad state", shadowOf(dialog).getMessage().toString());
    }
}
