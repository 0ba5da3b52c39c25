// The host's start command, not a test (its name keeps it out of the default run; see README):
// starts the stand-in web service and relay, points the app at it through the app's own server setting,
// launches StartUpActivity in Robolectric, runs the main looper until the login screen shows,
// prints the texts on that screen and writes a PNG of it to target/login-screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravex.android.wizhelper.LoginActivity;
import com.lanravex.android.wizhelper.StartUpActivity;
import com.lanravex.android.wizhelper.WebServiceTestBase;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import relay.RelayServer;
import webservice.SupportWebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
	@Test
	public void start() throws Exception {
		SupportWebServer server = new SupportWebServer(Integer.getInteger("port", 0)).start();
		RelayServer relay = new RelayServer("127.0.0.1", Integer.getInteger("vncPort", 5900), 0);
		server.relay = relay;
		server.mainScreen.relayPort = relay.getPort();
		System.out.println("Stand-in relay: 127.0.0.1:" + relay.getPort());
		Application app = RuntimeEnvironment.getApplication();
		WebServiceTestBase.useServer(app, server);
		System.out.println("Stand-in web service: " + server.getUrl());
		Robolectric.buildActivity(StartUpActivity.class).setup();
		Intent next = null;
		for (int i = 0; i < 300 && (next == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName())); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = next != null ? next : shadowOf(app).getNextStartedActivity();
		}
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = login.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/login-screen.png");
		relay.close();
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
