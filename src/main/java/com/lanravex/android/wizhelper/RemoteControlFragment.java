/*
 * Runs remote-support sessions: connectRelayServer opens a command socket to the relay server
 * under a random id, and its RelayConnectCallback drives the later steps, which are requestWait
 * (wait.do), a second RegRelayClient socket, and startRemoteRequest (start.do), which launches
 * RemoteActivity. Each session keeps a list item (ControlSession in sessions), its socket clients
 * in socketClients and a ControlBean in the application's settings map, all keyed by the same
 * uppercase UUID, and closeSession tears down all three. Socket callbacks hand work to the
 * fragment's handler through small Runnable classes. A per-session lock, held by the handler
 * thread from ReadRemoteConnect until the relay socket closes, holds back the SendConnectInfo step
 * for up to 300 seconds.
 */
package com.lanravex.android.wizhelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lanravex.android.remote.ColorMode;
import com.lanravex.android.remote.RemoteActivity;
import com.lanravex.android.remote.ControlBean;

import app.support.DeviceInfoStore;
import app.support.DialogUtils;
import app.support.HttpUtils.HttpCallback;
import app.support.HttpUtils.HttpMethod;
import app.support.HttpUtils.HttpRequest;
import app.support.HttpUtils.ResponseType;
import relay.command.BaseSocketClient;
import relay.command.CommandSocketClient;
import relay.command.CommandSocketClient.CommandListener;
import relay.command.CommandSocketClient.CommandState;
import relay.command.RegRelayClient;
import util.IdEncoder;
import util.Initializer;
import websocket.WebSocketClient;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RemoteControlFragment extends Fragment {
	
	static final Logger log = Logger.getLogger(RemoteControlFragment.class);
	ProgressDialog progressDialog;

    WizHelperApplication app;
    MainActivity activity;

    LinearLayout clientContainer;
    LinearLayout emptyView;

    /**
     * Socket clients per session id: the command socket is added in connectRelayServer and the
     * RegRelayClient after ReadRemoteConnect, and closeSession disconnects each one in the list.
     */
    Map<String, List<BaseSocketClient>> socketClients = new HashMap<>();
    /**
     * Session list items by session id; an entry is added on the first updateSessionState call for
     * an id and is removed only in closeSession.
     */
    Map<String, ControlSession> sessions = Collections.synchronizedMap(new HashMap<>());
    /** The sessions whose remote screens are shown, and the monitor that runs meanwhile. */
    final Set<String> remoteSystemIds = new HashSet<>();
    /**
     * Shared by all shown remote screens: it is created and started by the first successful
     * start.do and stopped in onRemoteActivityResult once remoteSystemIds is empty.
     */
    RemoteStatusMonitor statusMonitor;

    /**
     * States passed to updateSessionState; only RelayServerConnecting, RelayServerConnected,
     * ControlWaitSucces, RemoteStarting and RemoteConnected change the session view or reach the
     * listener, and the others are only recorded in ControlSession.state.
     */
    enum ControlState {
        RelayServerConnecting,
        RelayServerConnected,      // 릴레이 서버 접속 성공
        RelayServerConnectError,   // 릴레이 서버 접속 중 오류 발생
        RemoteStarting,
        RemoteConnected,
        ControlWaitSucces,         // wait.do 호출 성공
        ControlWaitFailed,         // wait.do 호출 실패
        ClientActionAgreement,     // 사용자 동의서 다운로드
        ClientActionDownloadFile;  // 사용자 파일전송 제어
    }

    public interface ControlListener {
        /**
         * args are empty except for ControlWaitSucces, which passes the accept number and then the
         * session id.
         */
        void onStateChanged(ControlState state, Object... args);
    }

    /**
     * Options for one connection: deviceType is read only when the session's list item is first
     * created, and listener, when set, receives the view-changing states.
     */
    public static class ControlRequest {
        public DeviceType deviceType = DeviceType.Remote;
        public ControlListener listener;

    }

    /**
     * View and state of one session in the list; the widgets are looked up from session_item once,
     * when updateSessionState first sees the id.
     */
    static class ControlSession {
        String systemId;
        WebSocketClient controller;

        DeviceType deviceType;

        View view;
        Toolbar toolbar;
        ProgressBar progressBar;
        TextView statusText;

        ControlState state;

        /**
         * Used only in notifyAction's debug log.
         */
        public String describe() {
            return "ControlSessionSet{"
                    + "controlWaitSystemId='" + systemId + '\''
                    + ", sessionStatus=" + state
                    + ", type=" + deviceType
                    + '}';
        }
    } // -- ControlSession

	/**
	 * Bound to the looper of the thread that created the fragment; socket callbacks post their UI
	 * work here. Message 1 comes from notifyAction with obj = {session, action}.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Object[] objs = (Object[]) msg.obj;
                ControlSession session = (ControlSession) objs[0];
                int action = (int) objs[1];
                // Actions 1 to 3 each pick a status text; any other value, e.g. 7, leaves the text
                // unchanged and only shows the progress bar.
                if (action == 1) {
                    session.statusText.setText(R.string.client_action_1_status);
                } else if (action == 2) {
                    session.statusText.setText(R.string.client_action_2_status);
                } else if (action == 3) {
                    session.statusText.setText(R.string.client_action_3_status);
                }
                session.progressBar.setVisibility(View.VISIBLE);
            }
		}
	};


    /**
     * Listener for the second relay socket, opened after ReadRemoteConnect; it hands the socket to
     * the stored ControlBean and releases the shared lock when closed.
     */
    static final class RemoteSocketCallback implements CommandListener
    {
        /**
         * The socket this listener watches, kept so onReady can hand its raw socket to the
         * ControlBean.
         */
        final RegRelayClient regClient;
        final RelayConnectCallback callback;

        RemoteSocketCallback(RelayConnectCallback callback, RegRelayClient regClient)
        {
            this.callback = callback;
            this.regClient = regClient;
        }

        @Override
        public void onSend(CommandState state)
        {
            log.warn("onWrite() >> " + state.name());
        }

        @Override
        public void onRead(CommandState state)
        {
            log.warn("onRead() >> " + state.name());
        }

        @Override
        public void onReady()
        {
            log.warn("onSuccess()");
            // The ControlBean exists only after wait.do succeeded and until closeSession removes
            // it, so a session closed meanwhile gets no socket stored.
            ControlBean settings = callback.fragment.app.getRemoteSettings(callback.systemId);
            if (settings != null) {
                log.debug("set socket  >> " + callback.systemId);
                settings.setSocket(regClient.getSocket());
            } else {
                log.warn("get control bean is null. >> " + callback.systemId);
            }
            // Sent in both cases; RelayConnectCallback.onSend waits on the shared lock when the
            // command socket reports SendConnectInfo.
            callback.commandClient.sendConnectInfo();
        }

        @Override
        public void onFailure()
        {
            // A failure of this socket retries the whole session: connectRemote closes it and asks
            // the activity for a new control request.
            callback.fragment.handler.post(new RemoteSocketFailureRunnable(this));
        }

        @Override
        public void onClose()
        {
            // Unlocking is posted because the handler thread took the lock in LockRunnable, and a
            // ReentrantLock can be unlocked only by the thread that holds it.
            callback.fragment.handler.post(new UnlockRunnable(this));
        }
    }

    /**
     * Listener for the command socket of one session; it holds everything the follow-up steps
     * need, and each Runnable posted to the handler reads these fields.
     */
    static final class RelayConnectCallback implements CommandListener
    {
        final RemoteControlFragment fragment;
        final String systemId;
        /**
         * Passed only to requestWait, which stores it in the ControlBean as the current system id.
         */
        final String currentSystemId;

        /**
         * Created per session in connectRelayServer and shared with that session's
         * RemoteSocketCallback.
         */
        final Lock lock;
        final BaseSocketClient.ConnectionConfig config;
        /**
         * The same list object stored in socketClients, so the RegRelayClient added in onRead is
         * also disconnected by closeSession.
         */
        final List<BaseSocketClient> clients;
        final ControlRequest request;
        final CommandSocketClient commandClient;

        RelayConnectCallback(RemoteControlFragment fragment, Lock lock, String systemId,
                String currentSystemId, ControlRequest request, BaseSocketClient.ConnectionConfig config,
                CommandSocketClient commandClient, List<BaseSocketClient> clients)
        {
            this.fragment = fragment;
            this.lock = lock;
            this.systemId = systemId;
            this.currentSystemId = currentSystemId;
            this.request = request;
            this.config = config;
            this.commandClient = commandClient;
            this.clients = clients;
        }

        @Override
        public void onSend(CommandState state)
        {
            if (state == CommandState.SendConnectInfo) {
                try {
                    // Blocks this callback's thread until the handler thread releases the lock
                    // after the relay socket closes, or until 300 seconds pass; execution
                    // continues either way, and an interrupt is only logged.
                    lock.tryLock(300, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    log.error("", e);
                }
            }
        }

        @Override
        public void onRead(CommandState state)
        {
            if (state == CommandState.ReadRegRelay) {

                // Relay registration is done, so the server is asked to put the session on wait.
                fragment.requestWait(systemId, currentSystemId, request);

            } else if (state == CommandState.ReadRemoteConnect) {
                // The lock is taken on the handler thread, so the UnlockRunnable that runs later
                // on the same thread can release it.
                fragment.handler.post(new LockRunnable(this));

                try {
                    // Gives the posted LockRunnable time to take the lock before the relay socket
                    // starts and can close.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The second socket uses the same config (relay server, little-endian) and the
                // same encoded session id as the command socket.
                RegRelayClient regClient = new RegRelayClient(fragment.app,
                        IdEncoder.encode(systemId), config);
                regClient.setListener(new RemoteSocketCallback(this, regClient));
                clients.add(regClient);
                regClient.start();

            } else if (state == CommandState.ReadCreateModuleData) {
                // Posted so the RemoteStarting view change runs on the handler thread.
                fragment.handler.post(new RemoteStartingRunnable(this));
            } else if (state == CommandState.ReadChangeStatus) {
                ControlBean settings = fragment.app.getRemoteSettings(systemId);
                if (settings != null) {
                    // The status value is read from the ControlBean extras; without a bean, no
                    // action is shown.
                    fragment.notifyAction(systemId, settings.getExtras().getInt("status"));
                }
            }
        }

        @Override
        public void onReady()
        {
            // When the command socket is ready, start.do is sent from the handler thread.
            fragment.handler.post(new StartRemoteRunnable(this));
        }

        @Override
        public void onFailure()
        {
            // A command socket failure retries the session through connectRemote.
            fragment.handler.post(new CommandSocketFailureRunnable(this));
        }

        @Override
        public void onClose()
        {

        }
    }

	/**
	 * Needs activity and app, which onCreateView sets first; the progress dialog cannot be
	 * dismissed by the user.
	 */
	private void initViews(View rootView) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);

        clientContainer = rootView.findViewById(R.id.client_container);
        emptyView = rootView.findViewById(R.id.empty_view);

        // If the application holds a pending add-remote request, the activity's add flow starts at
        // once.
        if (app.isAddRemoteRequested()) {
            activity.onAddRemoteClick();
        }
	}

	/**
	 * Retry path for socket failures: shows the retry message, tears the session down (end.do,
	 * sockets, bean, view), then asks the activity to send a control request for the same id.
	 */
	final void connectRemote(String systemId) {

		DialogUtils.showMessage(activity, R.string.connection_retry_message);
		closeSession(systemId);
		activity.sendControlRequest(systemId);
	}

	private void onToolbarClose(String systemId, View v) {
        log.debug(">>>>>>>>>> toolbar 이미지 클릭");

        // The close image and the close menu item both end in the same closeSession call.
        closeSession(systemId);
	}
	
	private void onSessionExpired() {
		// Every session is closed before the activity handles the expired login.
		closeAllSessions();

        activity.handleSessionExpired();
	}

	/**
	 * Registers the session with the server; on success it stores a ControlBean under
	 * controlSystemId_, on any other result or error the session is closed.
	 */
	final void requestWait(final String controlSystemId_, final String currentSystemId_, final ControlRequest request) {
        String url = app.getServerInfo().getUrl(getActivity(), "/external/support/wait.do");
        
        new HttpRequest()
				.setUrl(url)
				.setMethod(HttpMethod.POST)
				.setResponseType(ResponseType.JSON)
                .setCallbacksEnabled(true)
				.addParams(DeviceInfoStore.getParams(getActivity()))
				.addParam("controlRoom", String.valueOf(sessions.size()))
				.addParam("controlSystemId", "{"+controlSystemId_+"}")
				.addParam("serverIp", app.getLoginSession().getServiceInfo().getRelayFirstServerIp())
				.addParam("connPort", String.valueOf(app.getLoginSession().getServiceInfo().getRelayFirstServerPort()))
                .setCallback(new HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object body) {
                        log.debug(">>> wait.do onSuccess");

                        try {
                            String WAIT_RESULT_SUCCESS = "success";
                            String WAIT_RESULT_FAILED = "failed";
                            String WAIT_RESULT_EXPIRED_SESSION = "expiredSession";
                            String WAIT_RESULT_INVALID_ASP_SOLUTION = "invalidAspSolutionLicense";

                            // A non-JSON body, or a missing result or acceptNum, throws and ends
                            // in the catch below.
                            JSONObject json = (JSONObject) body;
                            String result = json.getString("result");
                            if(result.equals(WAIT_RESULT_SUCCESS)) {
                                String acceptNum = json.getString("acceptNum");
                                // 원격제어 접수번호 : acceptNum
                                ControlBean settings = new ControlBean();
                                settings.setControlSystemId(controlSystemId_);
                                settings.setCurrentSystemId(currentSystemId_);
                                // User level 6 follows the local-pointer preference, which
                                // defaults to true; every other level has the local cursor turned
                                // off.
                                if (app.getLoginSession().getUserInfo().getLevel() == 6) {
                                    boolean commonLocalPointer = PreferenceManager
                                            .getDefaultSharedPreferences(activity)
                                            .getBoolean("preference_vnc_common_local_pointer", true);
                                    settings.setUseLocalCursor(commonLocalPointer); // 로컬포인터 사용
                                } else {
                                    settings.setUseLocalCursor(false);
                                }

                                String colorMode = PreferenceManager
                                        .getDefaultSharedPreferences(activity)
                                        .getString("preference_vnc_common_colormode", null);
                                // With no saved color mode, C24bitLow is saved as the preference
                                // and also used for this session; commit writes it synchronously.
                                if (colorMode == null) {
                                    PreferenceManager
                                            .getDefaultSharedPreferences(activity)
                                            .edit()
                                            .putString("preference_vnc_common_colormode", ColorMode.C24bitLow.getKey())
                                            .commit();
                                    settings.setColorModel(ColorMode.C24bitLow.getValue()); // colorMode
                                } else {
                                    settings.setColorModel(ColorMode.fromKey(colorMode).getValue() );
                                }

                                // The password is set to the empty string.
                                settings.setPassword(""); // connectKey

                                settings.getExtras().putString("acceptNum", acceptNum);
                                settings.getExtras().putInt("userLevel", app.getLoginSession().getUserInfo().getLevel());

                                // Must be stored before updateSessionState, because the
                                // ControlWaitSucces branch reads acceptNum back from this bean.
                                app.putRemoteSettings(controlSystemId_, settings);

                                updateSessionState(controlSystemId_, ControlState.ControlWaitSucces, request);
                                {
                                    Map<String, String> param = new HashMap<>();
                                    param.put("acceptNum", acceptNum);
                                    // Reports status 901 together with the accept number.
                                    app.reportStatusWithData(901, param);
                                }
                            } else {
                                // Every result other than success reports 352 and closes the
                                // session; only expiredSession, failed and
                                // invalidAspSolutionLicense then add expiry handling or a dialog,
                                // and any other value closes without a message.
                                app.reportStatus(352);

                                // error 처리
                                // 세션 제거
                                closeSession(controlSystemId_);

                                if (result.equals(WAIT_RESULT_EXPIRED_SESSION))
                                {
                                    // 세션 만료
                                    onSessionExpired();
                                }
                                else if (result.equals(WAIT_RESULT_FAILED))
                                {
                                    // 원격 제어 접수 wait.do 오류
                                    DialogUtils.showMessage(activity, R.string.wait_failed_message);
                                }
                                else if (result.equals(WAIT_RESULT_INVALID_ASP_SOLUTION))
                                { // 원격 지원 사용 불가
                                    DialogUtils.showMessage(activity, R.string.invalid_license_message);
                                }
                            }
                        } catch (Exception e) {
                            log.error("", e);

                            app.reportStatus(352);

                            // ControlWaitFailed only records the state, and it would create a new
                            // list item if the session were already gone; closeSession right after
                            // removes the entry either way.
                            updateSessionState(controlSystemId_, ControlState.ControlWaitFailed, request);
                            closeSession(controlSystemId_);
                        }
                    }

                    @Override
                    public void onError(HttpRequest httpRequest) {
                        {
                            log.debug("onFailure ");
                        }

                        {
                            app.reportStatus(352);

                            // Same teardown as the parse-error path in onSuccess, followed by a
                            // request-error dialog.
                            updateSessionState(controlSystemId_, ControlState.ControlWaitFailed, request);
                            closeSession(controlSystemId_);
                            DialogUtils.showMessage(activity, R.string.wait_request_error_message);
                        }
                    }
                })
				.execute(activity);
	}

    /**
     * The remote screen of a session has returned. It closed its relay socket, so that session
     * ends, and with the last screen the status monitor stops.
     */
    void onRemoteActivityResult(String controlSystemId)
    {
        remoteSystemIds.remove(controlSystemId);
        // The monitor stops only when no shown screen is left; with two screens open, the first
        // one to return keeps it running.
        if (statusMonitor != null && remoteSystemIds.isEmpty()) {
            statusMonitor.stop();
            statusMonitor = null;
        }
        // The checks keep a null id from closing every session and avoid a second end.do for a
        // session that is already closed.
        if (controlSystemId != null && sessions.containsKey(controlSystemId)) {
            closeSession(controlSystemId);
        }
    }

    void closeAllSessions() {
        // A null id is how closeSession selects every session.
        closeSession(null);
    }

    void closeSession(String controlSystemId_)
    { // relayConnectClient socketClients

        if (controlSystemId_ == null)
        {
            log.warn(">>> remote fragment client all finish");

            // Disconnects the clients of every session, the command socket and any relay socket
            // alike, before the map is emptied.
            for (Iterator<Map.Entry<String, List<BaseSocketClient>>> it = socketClients.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<String, List<BaseSocketClient>> entry = it.next();

                for (BaseSocketClient each : entry.getValue()) {
                    each.disconnect();
                }

            }
            socketClients.clear();
            // Clears settings for all sessions, not only those in socketClients.
            app.getRemoteSettingsMap().clear();

            // Closes each session's controller socket when one is set, then empties the map.
            for (Iterator<Map.Entry<String, ControlSession>> it = sessions.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<String, ControlSession> entry = it.next();
                WebSocketClient socket = entry.getValue().controller;
                if (socket != null) {
                    socket.close();
                }
            }
            sessions.clear();


        } else {

            log.debug("client finish >> " + controlSystemId_);
            // end.do is sent first and does not wait for a reply, even when the session has no
            // clients left.
            sendEndRequest(controlSystemId_);
            List<BaseSocketClient> clients = socketClients.get(controlSystemId_);

            if (clients != null) {
                for (BaseSocketClient each : clients)
                {
                    each.disconnect();
                }

                socketClients.remove(controlSystemId_);
            }

            // Once the bean is removed, later socket callbacks for this id (onReady,
            // ReadChangeStatus) find null and skip their work.
            app.getRemoteSettingsMap().remove(controlSystemId_);

            // The session may already be absent, for example after a second close; then only the
            // empty view is updated.
            ControlSession session = sessions.remove(controlSystemId_);

            if (session != null) {
                clientContainer.removeView(session.view);

                WebSocketClient socket = session.controller;
                if (socket != null) {
                    socket.close();
                }
            }

            // The empty view is shown exactly when no session is left, e.g. after closing the last
            // of two sessions.
            if (sessions.isEmpty()) { emptyView.setVisibility(View.VISIBLE); }
            else { emptyView.setVisibility(View.GONE); }
        }

    } // -- closeSession

    void connectRelay()
    {
        connectRelayServer(new ControlRequest());
    }

    void connectRelayServer(final ControlRequest request)
    {
        // One lock per session, shared by its command socket listener and its relay socket
        // listener.
        final Lock lock = new ReentrantLock();

        // controlSystemId keys sessions, socketClients and the settings map; currentSystemId is
        // only stored in the ControlBean that requestWait creates.
        final String controlSystemId = UUID.randomUUID().toString().toUpperCase();
        final String currentSystemId = UUID.randomUUID().toString().toUpperCase();

        log.debug(">>>>> conenctRelayServer controlSystemId : " + controlSystemId
                + ", currentSystemId : " + currentSystemId);

        // The session entry and its view exist before any socket starts, so callbacks find the
        // session and requestWait's controlRoom count includes it.
        updateSessionState(controlSystemId, ControlState.RelayServerConnecting, request);

        BaseSocketClient.ConnectionConfig config = BaseSocketClient.ConnectionConfig.create(
                app.getLoginSession().getServiceInfo().getRelayFirstServerIp(),
                app.getLoginSession().getServiceInfo().getRelayFirstServerPort());
        // Both sockets of this session share this config object and so use little-endian byte
        // order.
        config.byteOrder = ByteOrder.LITTLE_ENDIAN;

        final List<BaseSocketClient> clients = new ArrayList<>();
        // Registered before the socket starts, so closeSession can disconnect it even during the
        // connection attempt.
        socketClients.put(controlSystemId, clients);

        final CommandSocketClient commandClient = new CommandSocketClient(app,
                IdEncoder.encode(controlSystemId), config);

        commandClient.setListener(new RelayConnectCallback(RemoteControlFragment.this,
                lock, controlSystemId, currentSystemId, request, config, commandClient, clients));

        clients.add(commandClient);
        // Started last, after the listener is set and the client is registered.
        commandClient.start();
    } // -- connectRelayServer

    /**
     * Creates the session and its list item on the first call for an id, then records the state
     * and updates the view for that state; callers on socket threads reach it through the handler.
     */
    final ControlSession updateSessionState(String systemId,
                                            RemoteControlFragment.ControlState state,
                                            RemoteControlFragment.ControlRequest request)
    {
        ControlSession session = null;
        if (sessions.containsKey(systemId)) {
            session = sessions.get(systemId);
        } else {
            session = new ControlSession();
            session.systemId = systemId;

            // Inflated without a parent; it joins the list through clientContainer.addView below.
            View view = activity.getLayoutInflater().inflate(R.layout.session_item, null);
            // Fixed when the session is created; the deviceType of later requests for the same id
            // is ignored.
            session.deviceType = request.deviceType;
            session.view = view;
            session.toolbar = view.findViewById(R.id.toolbar);
            session.statusText = view.findViewById(R.id.status_text);
            session.progressBar = view.findViewById(R.id.progress_bar);

            sessions.put(systemId, session);

            session.toolbar.inflateMenu(R.menu.session_menu);
            session.toolbar.findViewById(R.id.close_image).setOnClickListener(v -> onToolbarClose(systemId, v));
            session.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (item.getItemId() == R.id.close_menu_item) {
                        closeSession(systemId);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // 기기 타입에 따라 목록 출력 제어
            if (request.deviceType == DeviceType.Device) {
                // Device sessions are added to the list but hidden.
                view.setVisibility(View.GONE);
            }
            clientContainer.addView(view);
            emptyView.setVisibility(View.GONE);

        }

        session.state = state;

        if (state == ControlState.RelayServerConnecting || state == ControlState.RelayServerConnected)
        {
            if (request.listener != null) {
                request.listener.onStateChanged(state);
            }

            session.progressBar.setVisibility(View.VISIBLE);
            session.statusText.setText(R.string.relay_connecting_status);
            session.toolbar.setSubtitle("");

        } else if (state == ControlState.ControlWaitSucces) {
            session.progressBar.setVisibility(View.GONE);
            session.statusText.setText(R.string.control_waiting_status);
            session.toolbar.setSubtitle("");

            ControlBean settings = app.getRemoteSettings(systemId);
            // The bean is expected here, because requestWait stores it just before it reports this
            // state.
            String acceptNum = settings.getExtras().getString("acceptNum");

            log.debug("controlbean >> " + settings);
            if (request.listener != null) {
                request.listener.onStateChanged(state, acceptNum, systemId);
            }

            // The toolbar title shows the accept number from wait.do.
            session.toolbar.setTitle(acceptNum);
            
        } else if (state == ControlState.RemoteStarting) {
            if (request.listener != null) {
                request.listener.onStateChanged(state);
            }

            session.progressBar.setVisibility(View.VISIBLE);
            session.statusText.setText(R.string.remote_starting_status);
            
            ControlBean settings = app.getRemoteSettings(systemId);

            // Without a bean, for example after the session was closed, the status text still
            // changes but no device label is set.
            if (settings == null) {
                return session;
            }
            settings.getExtras().putBoolean("used", true);

            // Picks the subtitle: 0 shows PC, 1 or 11 Android, 2 iOS, and -1 (absent) or any other
            // value leaves the subtitle unchanged.
            int deviceType = settings.getExtras().getInt("deviceType", -1);

            switch (deviceType)
            {
                case 0:
                    session.toolbar.setSubtitle("PC");
                    break;

                case 1:
                case 11:
                    session.toolbar.setSubtitle("Android");
                    break;

                case 2:
                    session.toolbar.setSubtitle("iOS");
                    break;
            }
            
        } else if (state == ControlState.RemoteConnected) {
            
            if (request.listener != null) {
                request.listener.onStateChanged(state);
            }

            session.progressBar.setVisibility(View.GONE);
            session.statusText.setText(R.string.remote_connected_status);
            session.toolbar.setSubtitle("");

        }

        return session;
    } // --- updateSessionState

    void notifyAction(String systemId, int action)
    {
        ControlSession session = null;
        if (sessions.containsKey(systemId)) {
            session = sessions.get(systemId);
        }
        
        // A session already closed, or never opened, has nothing to show the action on.
        if (session == null) {
            return;
        }
        log.debug("notifyClientAction >> map:" + sessions.size() + ", session" + session.describe());

        // The UI change happens in handleMessage, because this method is called from the command
        // socket's onRead.
        Message message = handler.obtainMessage(1);
        message.obj = new Object[] { session, action };
        message.sendToTarget();
    }

    /**
     * Tells the server the session has ended; callbacks are off, so the reply and any error are
     * ignored.
     */
    void sendEndRequest(String controlSystemId_)
    {
        String url = app.getServerInfo().getUrl(getActivity(), "/external/support/end.do");

        new HttpRequest()
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setResponseType(ResponseType.JSON)
                .setCallbacksEnabled(false)
                .addParams(DeviceInfoStore.getParams(getActivity()))
                .addParam("controlSystemId", "{"+controlSystemId_+"}")
                .execute(activity);
    }

    /**
     * Asks the server to start remote control. On success the session shows RemoteConnected,
     * RemoteActivity opens for this id, and the shared status monitor starts if none is running.
     */
    void startRemoteRequest(final String controlSystemId_, final ControlRequest request) {
        String url = app.getServerInfo().getUrl(getActivity(), "/external/support/start.do");

        new HttpRequest()
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setResponseType(ResponseType.JSON)
                .setCallbacksEnabled(true)
                .addParams(DeviceInfoStore.getParams(getActivity()))
                .addParam("controlSystemId", "{"+controlSystemId_+"}")
                .setCallback(new HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest httpRequest, Object body) {
                        log.debug("onSuccess");

                        try {
                            String START_RESULT_SUCCESS = "success";
                            String START_RESULT_INVALID_ASP_SOLUTION = "invalidAspSolutionLicense";
                            JSONObject json = (JSONObject)body;
                            String result = json.getString("result");
                            if (result.equals(START_RESULT_SUCCESS)) {
                                updateSessionState(controlSystemId_, ControlState.RemoteConnected, request);

                                String mediaUrl = null;
                                if (json.has("mediaUrl") && !json.isNull("mediaUrl"))
                                {
                                    mediaUrl = json.getString("mediaUrl");
                                }

                                Intent i = new Intent(activity, RemoteActivity.class);
                                i.putExtra("controlSystemId", controlSystemId_);

                                activity.remoteActivityAlive = true;
                                // Undone in onRemoteActivityResult, which removes this id and
                                // stops the monitor once no shown screen remains.
                                remoteSystemIds.add(controlSystemId_);
                                if (statusMonitor == null) {
                                    statusMonitor = new RemoteStatusMonitor(activity, true);
                                    statusMonitor.start();
                                }
                                // The result comes back under MainActivity.REQUEST_REMOTE.
                                getActivity().startActivityForResult(i, MainActivity.REQUEST_REMOTE); // RemoteActivity
                                app.reportStatus(902);

                            } else {
                                // error 처리

                                if (result.equals(START_RESULT_INVALID_ASP_SOLUTION))
                                {
                                    app.reportStatus(412);
                                    // 원격 지원 사용 불가
                                    DialogUtils.showMessage(activity, R.string.invalid_license_message);
                                } else {
                                    app.reportStatus(412);
                                    closeSession(controlSystemId_);
                                    DialogUtils.showMessage(activity, R.string.start_failed_message);
                                }
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            app.reportStatus(412);
                            // A parse error reports 412 and closes the session without a dialog.
                            closeSession(controlSystemId_);
                        }
                    }

                    @Override
                    public void onError(HttpRequest httpRequest) {
                        log.debug("onFailure ");

                        // A request error only reports 412; the session and its sockets stay open.
                        app.reportStatus(412);
                    }
                })
                .execute(activity);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.debug("onCreateView()");

        // activity and app must be set before initViews, which uses both.
        activity = (MainActivity) getActivity();
        app = (WizHelperApplication) activity.getApplicationContext();

        Initializer.init();
		
		View rootView = inflater.inflate(R.layout.remote_control_fragment, container, false);

        initViews(rootView);

		return rootView;
	}


}
