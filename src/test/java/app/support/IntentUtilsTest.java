package app.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {
	@Test
	public void viewUriStartsApkViewIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("file:///sdcard/update.apk");
		IntentUtils.viewUri(app, uri);
		// Robolectric records started intents instead of launching them; this returns the first
		// one viewUri started.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
	}
}
