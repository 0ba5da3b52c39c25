package relay.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanravex.android.remote.ActivityAction;
import com.lanravex.android.remote.ControlBean;
import com.lanravex.android.remote.RemoteSession;
import com.lanravex.android.wizhelper.WizHelperApplication;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.RelayServer;
import util.IdEncoder;

/** The relay clients against the stand-in relay, driven as the remote-control screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class RelayClientTest {
    private ServerSocket device;
    private RelayServer relay;
    private WizHelperApplication app;
    private final String id = UUID.randomUUID().toString().toUpperCase();

    @Before
    public void setUp() throws Exception {
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        relay = new RelayServer("127.0.0.1", device.getLocalPort(), 11);
        app = (WizHelperApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
        device.close();
    }

    private BaseSocketClient.ConnectionConfig config() {
        BaseSocketClient.ConnectionConfig config = BaseSocketClient.ConnectionConfig.create("127.0.0.1", relay.getPort());
        config.byteOrder = ByteOrder.LITTLE_ENDIAN;
        return config;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /** A listener that does nothing unless a test overrides it. */
    static class Listener implements CommandSocketClient.CommandListener {
        public void onReady() { }
        public void onFailure() { }
        public void onClose() { }
        public void onSend(CommandSocketClient.CommandState state) { }
        public void onRead(CommandSocketClient.CommandState state) { }
    }

    @Test
    public void sessionPairsBothSocketsAndAnswersTheRelay() throws Exception {
        ControlBean bean = new ControlBean();
        app.putRemoteSettings(id, bean);
        CountDownLatch ready = new CountDownLatch(1);
        CommandSocketClient command = new CommandSocketClient(app, IdEncoder.encode(id), config());
        command.setListener(new Listener() {
            @Override
            public void onRead(CommandSocketClient.CommandState state) {
                if (state == CommandSocketClient.CommandState.ReadRemoteConnect) {
                    final RegRelayClient data = new RegRelayClient(app, IdEncoder.encode(id), config());
                    data.setListener(new Listener() {
                        @Override
                        public void onReady() {
                            bean.setSocket(data.getSocket());
                            command.sendConnectInfo();
                        }
                    });
                    data.start();
                }
            }

            @Override
            public void onReady() {
                ready.countDown();
            }
        });
        command.start();
        await(() -> relay.getSession(id) != null);
        relay.connectDevice(id);
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        assertEquals(11, bean.getExtras().getInt("deviceType", -1));

        // the data socket reaches the device behind the relay
        Socket fromDevice = device.accept();
        fromDevice.getOutputStream().write("RFB 003.008\n".getBytes());
        byte[] version = new byte[12];
        new DataInputStream(bean.getSocket().getInputStream()).readFully(version);
        assertEquals("RFB 003.008\n", new String(version));

        List<Integer> received = relay.getSession(id).getReceived();
        await(() -> received.contains(0xF7));
        assertEquals(0xF1, (int) received.get(0));
        assertEquals(0xF3, (int) received.get(1));

        relay.queryStatus(id);
        await(() -> received.contains(0x95));
        relay.sendStatus(id, 3);
        RemoteSession.RemoteCommand status = (RemoteSession.RemoteCommand) app.getQueue().poll(10, TimeUnit.SECONDS);
        assertEquals(ActivityAction.ChangeScreenStatus, status.getAction());
        assertEquals(3, status.getExtras().get("status"));

        command.close2();
        await(() -> received.contains(0x0A));
    }

    @Test
    public void commandSocketDroppedBeforeTheModuleIsCreatedFails() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        CommandSocketClient command = new CommandSocketClient(app, IdEncoder.encode(id), config(), new Listener() {
            @Override
            public void onRead(CommandSocketClient.CommandState state) {
                if (state == CommandSocketClient.CommandState.ReadRemoteConnect) {
                    try {
                        relay.dropCommandSocket(id);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void onFailure() {
                failed.countDown();
            }
        });
        command.start();
        await(() -> relay.getSession(id) != null);
        relay.connectDevice(id);
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }
}
