package mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanravex.android.wizhelper.MainBean;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MqttManager against a real mosquitto broker on this machine, through paho's MqttAndroidClient and MqttService. */
@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    private static final String TOPIC = "/device/p/inbound/dev-1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copy-on-write because paho threads append log lines while the test thread iterates over
     * them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override protected void append(LoggingEvent event) { log.add(event.getRenderedMessage()); }
        @Override public boolean requiresLayout() { return false; }
        @Override public void close() { }
    };
    private int port;
    private Process broker;
    private File brokerLog;
    private MqttManager manager;
    private int connected;
    private int disconnected;

    @Before
    public void setUp() throws Exception {
        // The socket is closed before the broker binds the port, so another process could take it
        // in between.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startBroker();
        Logger.getRootLogger().addAppender(appender);

        // The host's part: a device binds MqttService on its own, Robolectric hands back the binder the test registers.
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        MainBean mainBean = new MainBean();
        mainBean.setServiceInfo(new MainBean.ServiceInfo());
        mainBean.getServiceInfo().setMqttUri("tcp://127.0.0.1:" + port);
        manager = new MqttManager(app, new ServiceConfig(), "client-1", "dev-1", mainBean);
        manager.setListener(new MqttManager.ManagerListener() {
            @Override public void onConnected() { connected++; }
            @Override public void onDisconnected() { disconnected++; }
        });
        manager.connect();
        // The subscription line must appear exactly once before the tests run; connected counts
        // the connections.
        await(() -> count("subscribe success. " + TOPIC) == 1);
        assertEquals(1, connected);
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        Logger.getRootLogger().removeAppender(appender);
        stopBroker();
    }

    @Test
    public void messageOnTheDeviceTopicReachesOnMessage() throws Exception {
        publish("{\"cmd\":7,\"from\":\"agent\"}");
        await(() -> count("cmd >> 7 {\"cmd\":7,\"from\":\"agent\"}") == 1);
    }

    @Test
    public void payloadThatIsNotJsonIsNotHandedOn() throws Exception {
        publish("hello");
        manager.messageArrived(TOPIC, new MqttMessage("{not json}".getBytes()));
        publish("{\"cmd\":8}");
        await(() -> count("cmd >> 8 {\"cmd\":8}") == 1);
        // Only "hello" came through the broker, and it is 5 bytes. Neither it nor "{not json}"
        // produced a cmd line.
        assertEquals(1, count("mqtt arrived message [bytes] = [topic:" + TOPIC + " retained:false] length:5"));
        assertEquals(1, count("cmd >> "));
    }

    @Test
    public void topicOutsideTheTwoPrefixesIsOnlyWarned() {
        // Of these two topics, only /device/common/all is handled; the other is only warned about.
        manager.messageArrived("/device/common/all", new MqttMessage("{\"cmd\":3}".getBytes()));
        manager.messageArrived("/device/q/inbound/dev-1", new MqttMessage("{\"cmd\":4}".getBytes()));
        assertEquals(1, count("cmd >> 3"));
        assertEquals(0, count("cmd >> 4"));
        assertEquals(1, count("unknown message topic !!"));
    }

    @Test
    public void reconnectsFiveSecondsAfterTheBrokerDrops() throws Exception {
        stopBroker();
        await(() -> disconnected == 1);
        startBroker();
        // The looper clock is moved 4900 ms, just short of the 5 s reconnect delay, so nothing
        // reconnects yet. The next 100 ms reaches it.
        idleFor(Duration.ofMillis(4900));
        assertEquals(1, connected);
        idleFor(Duration.ofMillis(100));
        await(() -> count("subscribe success. " + TOPIC) == 2);
        assertEquals(2, connected);
        publish("{\"cmd\":5}");
        await(() -> count("cmd >> 5") == 1);
    }

    @Test
    public void stopDisconnectsAndDoesNotReconnect() throws Exception {
        manager.stop();
        assertEquals(1, disconnected);
        // Either line counts, since the broker words a clean close in more than one way.
        await(() -> brokerLogHas("client-1 closed its connection") || brokerLogHas("Client client-1 disconnected"));
        publish("{\"cmd\":6}");
        // Six seconds of looper time passes the 5 s reconnect delay, so a reconnect would have
        // happened.
        idleFor(Duration.ofSeconds(6));
        assertEquals(0, count("cmd >> 6"));
        assertEquals(1, connected);
    }

    private void startBroker() throws Exception {
        File conf = tmp.newFile();
        // The broker listens on loopback only, lets anonymous clients in, and logs to stderr,
        // which is merged into brokerLog.
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\nlog_dest stderr\n");
        brokerLog = tmp.newFile();
        broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(brokerLog).start();
        // Polls for up to 10 s and fails at once if the broker process has died.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                assertTrue("mosquitto did not start", System.currentTimeMillis() < end && broker.isAlive());
                Thread.sleep(50);
            }
        }
    }

    private void stopBroker() throws Exception {
        broker.destroy();
        // waitFor makes the process exit before a restart reuses the same port.
        broker.waitFor();
    }

    private boolean brokerLogHas(String text) {
        try {
            // An unreadable log counts as not found so await keeps polling.
            return Files.readString(brokerLog.toPath()).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private void publish(String payload) throws Exception {
        // Needs mosquitto_pub on the path. A non-zero exit fails the test.
        Process p = new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "" + port, "-t", TOPIC, "-m", payload).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /**
     * Counts lines that start with prefix, so "cmd >> " counts every cmd line.
     */
    private int count(String prefix) {
        int n = 0;
        for (String line : log) {
            if (line.startsWith(prefix)) n++;
        }
        return n;
    }

    /** Runs the main looper in real time (paho and the broker work on their own threads). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Real time: 10 s before the assertion fails with the captured log.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; log: " + log, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void idleFor(Duration d) throws InterruptedException {
        await(() -> true);
        // The real sleep gives paho's threads time to post their work before the looper clock is
        // moved.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
