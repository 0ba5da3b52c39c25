package app.util;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SanityTest { @Test public void t() { assertEquals("LanRavex", RuntimeEnvironment.getApplication().getString(com.lanravex.android.wizhelper.R.string.app_name)); } }
