package app.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import app.util.Messages;

import com.lanravex.android.wizhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.BrowserUtils;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void alertsShowTitleAndMessageAndTakeANullMessage() {
        DialogUtils.showAlert(context, "Login", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        assertEquals("", shadowOf(dialog).getMessage().toString());

        DialogUtils.showAlertRes(context, R.string.errorTitle, R.string.app_name);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("LanRavex", shadowOf(dialog).getMessage().toString());

        Messages.showFatalErrorDialog(context, "<b>bad</b> state");
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("bad state", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void messagesAreToastsAndFieldErrorsSitOnTheField() {
        EditText field = new EditText(context);
        DialogUtils.showSnackbar(field, R.string.app_name);
        assertEquals("LanRavex", ShadowToast.getTextOfLatestToast());
        Messages.show(context, "다른 세션에서 원격제어 중입니다.");
        assertEquals("다른 세션에서 원격제어 중입니다.", ShadowToast.getTextOfLatestToast());

        DialogUtils.showFieldError(field, R.string.errorTitle);
        assertEquals("Error", field.getError().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpScaleWithDensity() {
        assertEquals(20, DisplayUtil.dpToPx(context, 10));
    }

    @Test
    public void openUrlStartsTheBrowserInANewTask() {
        BrowserUtils.openUrl(context, "http://127.0.0.1/manager");
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/manager", intent.getDataString());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
