/*
 * Loads the user's devices from the support server by HTTP POST, streams the JSON reply into
 * groups of devices, and shows them in an expandable list with a case-insensitive name filter. A
 * status websocket runs beside it: it joins with a fresh random id, answers pings, and forwards
 * status codes through the Handler so they are handled on the Handler's thread. Tapping a device
 * passes job-policy, online and pending-request checks, then waits for a relay through the
 * activity's remote fragment and posts a start-remote-control request, which may come back asking
 * for a security pledge and is then resent with a signature. The key of the one request in flight
 * is held in pendingKey, which blocks new taps until a timeout, a status code or a failure clears
 * it. onCreateView must build the views before the first load, because the load and its parser
 * write into the list and the dialog that setUpViews creates.
 */
package com.lanravex.android.wizhelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import com.lanravex.android.wizhelper.socket.WsClient;
import websocket.WebSocketClient;
import app.support.DeviceInfoStore;
import app.support.DialogUtils;
import app.support.HttpUtils;
import app.support.LoadingDialog;

public class DeviceListFragment extends Fragment {

  private static final Logger logger = Logger.getLogger(DeviceListFragment.class);

  /**
   * Used only to turn websocket text frames into JsonObjects; the HTTP replies are read with a
   * streaming JsonReader instead.
   */
  Gson gson = new Gson();
  MainActivity activity;
  WizHelperApplication session;
  WebSocketClient socket;
  /**
   * Regenerated on every connectWebSocket call and sent as the id of the join message.
   */
  String requestId;
  LoadingDialog loadingIndicator;

  TextView emptyView;
  ExpandableListView listView;
  /**
   * The adapter is built on this same groups instance, so clearing or refilling groups and then
   * calling notifyDataSetChanged is how the list gets redrawn.
   */
  DeviceListAdapter adapter;
  /**
   * Unfiltered snapshot of groups while a filter is active; it is empty whenever no filter is
   * applied.
   */
  List<DeviceGroupVo> allGroups;
  List<DeviceGroupVo> groups;

  /**
   * Taken from the first row that is inflated, and used to restore the name colour of online rows
   * after an offline row has set it to dark grey.
   */
  ColorStateList defaultTextColors;
  String filterText;
  boolean connected;

  /**
   * Counted across all groups by parseDevices; zero switches the screen to the empty view.
   */
  int deviceCount;
  String jobTitle;
  /**
   * Three states: null when the server sends job type -1, true for type 1, and false for any other
   * number.
   */
  Boolean jobType;
  /**
   * Set by stop(); after that connectWebSocket returns at once, which also cancels the effect of
   * any reconnect message still queued.
   */
  boolean stopped;
  /**
   * Key of the remote-control request in flight; while it is non-null, a tap on a device only
   * shows a snackbar.
   */
  String pendingKey;

  /**
   * Built with no Looper, so it runs its messages on the thread that creates the fragment; what 1
   * is a finished load, 2 a failure, 4 a timeout, 5 a reconnect and 6 a status code, and any other
   * value is ignored.
   */
  Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1: // device list loaded

          if (deviceCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
          } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
          }
          loadingIndicator.dismiss();
          activity.setTabTitle(String.format(getString(R.string.device_count_format), deviceCount));
          adapter.notifyDataSetChanged();

          // Only the first group is opened automatically; under a job policy its title gets the
          // job label appended, so "Sales" becomes "Sales (label)".
          if (!groups.isEmpty()) {
            listView.expandGroup(0);

            if (session.getServerInfo().usesJobPolicy()) {
              String title = getString(R.string.job_label_none);
              if (jobType != null) {
                if (jobType.booleanValue()) {
                  title = getString(R.string.job_label_type1);
                } else {
                  title = getString(R.string.job_label_type0);
                }
              }
              String firstGroupTitle = groups.get(0).fullName;
              groups.get(0).fullName = firstGroupTitle + " (" + title + ")";
            }
          }

          break;

        case 2: // api request failed
          loadingIndicator.dismiss();
          DialogUtils.showAlert(activity, R.string.request_failed);
          break;

        case 4: // request timeout
          // A timeout only acts if its key is still the pending one, so a timer from an earlier
          // request whose key has since been replaced does nothing.
          String key = (String) msg.obj;
          if (pendingKey != null && pendingKey.equals(key)) {
            pendingKey = null;
            loadingIndicator.dismiss();
          }
          break;

        case 5: // websocket reconnect
          // Queued 5 seconds after a disconnect or error, and removed again once onConnected runs.
          connectWebSocket();
          break;

        case 6: // handle status code
          // The int was boxed into msg.obj by sendStatusCode.
          int code = (Integer) msg.obj;
          handleStatusCode(code);
          break;
      }
    }
  };

  /**
   * The first switch picks a snackbar message; the second ends the pending request for codes 1, 2,
   * 5, 6, 11, 12, 18 and 20. Codes 10, 14, 15 and 16 show a message but keep the request pending,
   * 17 clears it silently, and any other code is only logged.
   */
  private void handleStatusCode(int code) {

    logger.warn("status code = " + code);
    int dialogIdRes = 0;
    switch (code) {
      case 1:
        dialogIdRes = R.string.status_message_1;
        break;
      case 2:
        dialogIdRes = R.string.status_message_2;
        break;
      case 5:
        dialogIdRes = R.string.status_message_5;
        break;
      case 6:
        dialogIdRes = R.string.status_message_6;
        break;
      case 10:
        dialogIdRes = R.string.status_message_10;
        break;

      case 11:
        dialogIdRes = R.string.status_message_11;
        break;
      case 12:
        dialogIdRes = R.string.status_message_12;
        break;
      case 14:
        dialogIdRes = R.string.status_message_14;
        break;
      case 15:
        dialogIdRes = R.string.status_message_15;
        break;
      case 16:
        dialogIdRes = R.string.status_message_16;
        break;
      case 17:
        pendingKey = null;
        loadingIndicator.dismiss();
        break;
      case 18:
        dialogIdRes = R.string.status_message_18;
        break;
      case 20:
        dialogIdRes = R.string.status_message_20;
        break;
    }

    switch (code) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 11:
      case 12:
      case 18:
      case 20:
        // Posted, so it runs after the current message and reads pendingKey as it is then; the
        // session is closed with that key before the key is cleared.
        messageHandler.post(
          new Runnable() {
            @Override
            public void run() {
              loadingIndicator.dismiss();
              activity.remoteFragment.closeSession(pendingKey);
              pendingKey = null;
            }
          }
        );
        break;
    }

    // Zero means no message was chosen, as for code 17 or an unknown code.
    if (dialogIdRes != 0) {
      DialogUtils.showSnackbar(listView, dialogIdRes);
    }
  }

  private void connectWebSocket() {
    if (stopped) {
      return;
    }

    requestId = UUID.randomUUID().toString();
    // Built once per connection and resent unchanged on every ping.
    final JsonObject pongMessage = new JsonObject();
    pongMessage.addProperty("cmd", 2); // pong

    URI uri = URI.create(session.getServerInfo().getWebSocketUrl(getActivity()));
    // The old connection is closed before the field is replaced, so this field never keeps two
    // sockets open.
    if (socket != null) {
      socket.close();
    }
    socket = new WsClient(uri.toString(), new WebSocketClient.WebSocketListener() {

      @Override
      public void onConnected() {
        logger.debug("[ws] Connected!");
        // A connection that succeeds drops any reconnect still queued, so no second socket is
        // opened on top of it.
        messageHandler.removeMessages(5);

        JsonObject request = new JsonObject();
        request.addProperty("cmd", 12); // join
        request.addProperty("id", requestId);
        socket.send(request.toString());
      }

      @Override
      public void onTextMessage(String message) {
        logger.debug(String.format("[ws] onMessage %s", message));
        JsonObject json = gson.fromJson(message, JsonObject.class);

        // Every frame must carry an integer cmd: 1 is a ping answered with 2, 13 acknowledges the
        // join sent as 12, and 15 carries a status code; other commands are ignored.
        int cmd = json.get("cmd").getAsInt();
        switch (cmd) {
          case 1: // ping
            logger.debug("ping");
            // send pong message
            socket.send(pongMessage.toString());
            break;

          case 13: // join ok
            logger.info("join success. ");
            connected = true;
            break;

          case 15:

            int statusCode = json.get("statusCode").getAsInt();
            // Handed to sendStatusCode so that the dialog and snackbar work runs on the Handler's
            // thread, not inside the socket callback.
            sendStatusCode(statusCode);
            break;
        }
      }

      @Override
      public void onDisconnected(int closeCode, String reason) {
        logger.debug(String.format("[ws] onDisconnect! Code: %d Reason: %s", closeCode, reason));
        connected = false;
        // Retries after 5000 ms through message 5; connectWebSocket then does nothing if stop()
        // has been called.
        messageHandler.sendEmptyMessageDelayed(5, 5 * 1000);
      }

      @Override
      public void onBinaryMessage(byte[] data) {
        // Binary frames are only logged.
        logger.debug(String.format("Got binary message! %d", data.length));
      }

      @Override
      public void onError(Exception error) {
        logger.error("[ws] onError", error);
        connected = false;
        messageHandler.sendEmptyMessageDelayed(5, 5 * 1000);
      }
    });

    // Connects only after the listener is in place, so no early callback is missed.
    socket.connect();
  }

  private void setUpViews(View root) {
    loadingIndicator = new LoadingDialog(getActivity().getSupportFragmentManager());

    emptyView = (TextView) root.findViewById(R.id.empty_text);
    listView = (ExpandableListView) root.findViewById(R.id.device_list);

    // groups and allGroups start empty here, and the adapter shares the groups instance.
    groups = new ArrayList<>();
    allGroups = new ArrayList<>();
    adapter = new DeviceListAdapter(getActivity(), groups);

    listView.setAdapter(adapter);

    // press child
    listView.setOnChildClickListener(
      new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {

          // With a job policy, null jobType offers to add a job or reload, false shows that the
          // job is restricted and names it, and only true lets the tap go on.
          if (session.getServerInfo().usesJobPolicy()) {
            if (jobType == null) {
              Dialog dialog =
                new AlertDialog.Builder(activity).setMessage(R.string.no_job_message)
                                                 .setNeutralButton(
                                                   R.string.add_job,
                                                   new DialogInterface.OnClickListener() {
                                                     public void onClick(DialogInterface dialog, int which) {
                                                       activity.openManager("/manager/job/jobAddForm.do");
                                                     }
                                                   }
                                                 )
                                                 .setNegativeButton(
                                                   R.string.reload,
                                                   new DialogInterface.OnClickListener() {
                                                     public void onClick(DialogInterface dialog, int which) {
                                                       reload();
                                                     }
                                                   }
                                                 )
                                                 .setPositiveButton(android.R.string.ok, null)
                                                 .create();
              // The dialog is shown only while the activity is not finishing.
              if (!activity.isFinishing()) {
                dialog.show();
              }

              return false;
            } else if (jobType == false) {
              Dialog dialog =
                new AlertDialog.Builder(activity)
                  .setMessage(getString(R.string.job_restricted_message, jobTitle))
                  .setNegativeButton(
                    R.string.reload,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        reload();
                      }
                    }
                  )
                  .setPositiveButton(android.R.string.ok, null)
                  .create();
              if (!activity.isFinishing()) {
                dialog.show();
              }
              return false;
            }
          }

          // Positions refer to the displayed list, which may be the filtered one, so the device is
          // looked up through the adapter.
          DeviceVo device = (DeviceVo) adapter.getChild(groupPosition, childPosition);

          // A null connectedHost marks an offline device, the same test the adapter uses for the
          // offline icon.
          if (device.connectedHost == null) {
            DialogUtils.showSnackbar(listView, R.string.device_not_connected);
            return false;
          }

          // Only one remote-control request may be in flight at a time.
          if (pendingKey != null) {
            DialogUtils.showSnackbar(listView, R.string.request_pending);
            return false;
          }

          // waitForControl is passed to the activity as the action to run, so it does not start
          // here directly.
          activity.confirmMobileDataThen(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                waitForControl(device);
              }
            }
          );

          return false;
        }
      }
    );

    // press group header
    listView.setOnGroupClickListener(
      new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

          // Returning false leaves the default expand and collapse on header taps.
          return false;
        }
      }
    );
  }

  /** The status websocket is opened when the fragment first starts; it reconnects itself after. */
  @Override
  public void onStart() {
    super.onStart();
    if (socket == null) {
      connectWebSocket();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    logger.debug("onCreateView()");
    // The activity must be a MainActivity; the session comes from its app field.
    activity = (MainActivity) getActivity();
    session = activity.app;

    View root = inflater.inflate(R.layout.fragment_device_list, container, false);

    // Must run before requestDeviceList, which shows loadingIndicator and whose parser fills the
    // groups list created here.
    setUpViews(root);

    requestDeviceList(); // start loading device list

    return root;
  }

  private void onSessionExpired() {
    if (socket != null) {
      socket.close();
    }
    activity.handleSessionExpired();
  }

  /**
   * Reads the top-level object key by key and skips null values. A result of expiredSession or
   * failed stops the parse at once, groups fills the list, and job sets jobType and jobTitle.
   */
  private void parseDeviceList(JsonReader r) {
    // Reset here because parseDevices only ever adds to it.
    deviceCount = 0;
    try {
      logger.debug(">>>> data : " + r);
      r.beginObject();
      while (r.hasNext()) {

        String key = r.nextName();
        if (r.peek() == JsonToken.NULL) {
          r.skipValue();
          continue;
        }

        if (key.equals("result")) {
          String result = r.nextString();
          if (result.equals("expiredSession")) {
            messageHandler.sendEmptyMessage(3);
            /* report session expired */
            onSessionExpired();
            return;
          } else if (result.equals("failed")) {
            messageHandler.sendEmptyMessage(2);
            return;
          } else if (result.equals("success")) {
            logger.debug("result : sucesss");
            continue;
          }

        } else if (key.equals("groups")) {

          parseGroups(r);

        } else if (key.equals("job")) {
          r.beginObject();
          while (r.hasNext()) {
            String jobKey = r.nextName();
            if (jobKey.equals("type")) {
              // For example -1 gives null, 1 gives true, and 0 or 2 both give false.
              int type = r.nextInt();
              if (type == -1) {
                jobType = null; // no job
              } else {
                jobType = (type == 1) ? true : false;
              }
            } else if (jobKey.equals("title")) {
              jobTitle = r.nextString();
            }
          }
          r.endObject();
        }
      }
      r.endObject();

      // Sent only after the whole object is read, so the UI update sees complete groups and job
      // data.
      messageHandler.sendEmptyMessage(1);
    }
    catch (Exception e) {
      // Any parse or read error, such as a value of the wrong type, ends in the failure alert of
      // message 2.
      logger.error("", e);
      messageHandler.sendEmptyMessage(2);
    }

    finally {
      // Closes the reader on every path, including the early returns for expired or failed
      // results.
      if (r != null) {
        try { r.close(); }
        catch (Exception e) { /* ignore */ }
      }
    }
  }

  /**
   * Each device object adds one to deviceCount; type 0 also raises the group's pcCount and type 1
   * its mobileCount, while any other type raises neither. For example types 0, 1 and 3 give
   * deviceCount 3, pcCount 1 and mobileCount 1.
   */
  private void parseDevices(JsonReader r, DeviceGroupVo parent) throws IOException {
    r.beginArray();
    while (r.hasNext()) {
      DeviceVo device = new DeviceVo();

      r.beginObject();
      while (r.hasNext()) {

        String key = r.nextName();
        if (r.peek() == JsonToken.NULL) {
          r.skipValue();
          continue;
        }

        if (key.equals("type")) {
          device.type = r.nextInt();
          if (device.type == 0) {
            parent.pcCount++;
          } else if (device.type == 1) {
            parent.mobileCount++;
          }

        } else if (key.equals("deviceId")) {
          device.deviceId = r.nextString();

        } else if (key.equals("name")) {
          device.name = r.nextString();

        } else if (key.equals("os")) {
          device.os = r.nextString();

        } else if (key.equals("model")) {
          device.model = r.nextString();

        } else if (key.equals("memo")) {
          device.memo = r.nextString();

        } else if (key.equals("connectedHost")) {
          device.connectedHost = r.nextString();

        } else if (key.equals("connectedPort")) {
          device.connectedPort = r.nextInt();
        }
      }
      r.endObject();

      // Added to the group even if some fields were null and skipped.
      parent.children.add(device);
      deviceCount++;
    }
    r.endArray();
  }

  /**
   * Each group is added to groups in the order the server sends it; its header shows fullName.
   */
  private void parseGroups(JsonReader r) throws IOException {
    logger.debug("read >>>>>>>>>>> group start ");
    r.beginArray();
    while (r.hasNext()) {
      DeviceGroupVo group = new DeviceGroupVo();

      r.beginObject();
      while (r.hasNext()) {
        String key = r.nextName();
        if (r.peek() == JsonToken.NULL) {
          r.skipValue();
          continue;
        }

        if (key.equals("seq")) {
          group.seq = r.nextLong();

        } else if (key.equals("name")) {
          // The short name is read only so the reader moves past it.
          r.nextString();

        } else if (key.equals("fullName")) {
          group.fullName = r.nextString();

        } else if (key.equals("devices")) {
          parseDevices(r, group);
        }
      }
      r.endObject();

      groups.add(group);
    }
    r.endArray();
  }


  private void requestDeviceList() {

    // When the list is disabled, nothing is requested and the loading dialog is never shown.
    if (session.isDeviceListDisabled()) {
      logger.info("\t not used device fragment.");
      return;
    }

    loadingIndicator.show();

    // JSON_READER makes onSuccess receive a JsonReader, which parseDeviceList then reads as a
    // stream.
    new HttpUtils.HttpRequest().setUrl(session.getServerInfo().getUrl(getActivity(), "/external/support/deviceList.do"))
                               .setMethod(HttpUtils.HttpMethod.POST)
                               .setResponseType(HttpUtils.ResponseType.JSON_READER)
                               .setCallbacksEnabled(true)
                               .addParams(DeviceInfoStore.getParams(getActivity()))
                               .setCallback(
                                 new HttpUtils.HttpCallback() {
                                   @Override
                                   public void onSuccess(HttpUtils.HttpRequest req, Object result) {
                                     logger.debug("onSuccess");
                                     logger.debug(">>>>>>>>>> result "+ result.toString());
                                     // The parser reports back through messageHandler, so the view
                                     // changes happen on the Handler's thread.
                                     parseDeviceList((JsonReader) result);
                                   }

                                   @Override
                                   public void onError(HttpUtils.HttpRequest req) {
                                     logger.debug("onFailure ");
                                     messageHandler.sendEmptyMessage(2);
                                   }
                                 }
                               )
                               .execute(activity);
  }

  /**
   * The first attempt is sent with no signature; only a pledge reply leads to a resend that has
   * one.
   */
  private void startRemoteControl(DeviceVo device, final String sourceAuthNumber, String key) {

    sendRemoteControlRequest(device, sourceAuthNumber, key, null);
  }

  private void sendRemoteControlRequest(DeviceVo device, final String acceptNum, final String requestKey, String signatureData) {
    // Set before the HTTP call, so device taps are blocked for the whole request.
    pendingKey = requestKey;
    // A resent request (after the security pledge) waits its own 45 s, not what is left of the first.
    messageHandler.removeMessages(4);
    // After 45000 ms message 4 fires; it dismisses the dialog only if this key is still pending.
    scheduleTimeout(requestKey, 45000);

    loadingIndicator.show();
    new HttpUtils.HttpRequest().setUrl(session.getServerInfo().getUrl(getActivity(), "/external/support/deviceStartRemoteControl.do"))
                               .setMethod(HttpUtils.HttpMethod.POST)
                               .setResponseType(HttpUtils.ResponseType.JSON)
                               .setCallbacksEnabled(true)
                               .addParams(DeviceInfoStore.getParams(getActivity()))
                               .addParam("handler", "StartRemoteControlHandler")
                               .addParam("senderId", session.getSenderId())
                               .addParam("deviceId", device.deviceId)
                               .addParam("acceptNum", acceptNum)
                               .addParam("signatureData", signatureData)
                               .setCallback(
                                 new HttpUtils.HttpCallback() {
                                   @Override
                                   public void onSuccess(HttpUtils.HttpRequest req, Object result) {
                                     logger.debug("onSuccess");

                                     try {
                                       JSONObject response = (JSONObject) result;
                                       String code = response.getString("result");

                                       if (code.equals("success")) {
                                         // On success pendingKey and the loading dialog are kept;
                                         // the websocket status codes or the 45 s timeout clear
                                         // them later.
                                         DialogUtils.showSnackbar(listView, R.string.remote_control_requested);
                                       } else if (code.equals("requiredSecurityPledge")) {
                                         // For a pledge, the dialog is dismissed but pendingKey
                                         // stays set, so other devices cannot be tapped while the
                                         // pledge is shown; the resend uses the same requestKey.
                                         loadingIndicator.dismiss();
                                         String agreementString = response.getString("agreementString");
                                         boolean requiredSignature = response.getBoolean("requiredSignature");
                                         showSecurityPledge(device, acceptNum, requestKey, agreementString, requiredSignature);
                                       } else {
                                         // Every other result ends the request before its alert;
                                         // an unknown result gets the generic remote error alert.
                                         finishRequest();
                                         if (code.equals("expiredSession")) {
                                           onSessionExpired();
                                         } else if (code.equals("failed")) {
                                           DialogUtils.showAlert(activity, R.string.remote_failed);
                                         } else if (code.equals("empty")) {
                                           DialogUtils.showAlert(activity, R.string.remote_empty);
                                         } else if (code.equals("notConnected")) {
                                           DialogUtils.showAlert(activity, R.string.remote_not_connected);
                                         } else if (code.equals("permissionDenied")) {
                                           DialogUtils.showAlert(activity, R.string.remote_permission_denied);
                                         } else if (code.equals("mobilePermissionDenied")) {
                                           DialogUtils.showAlert(activity, R.string.remote_mobile_permission_denied);
                                         } else if (code.equals("notMatchUserId")) {
                                           DialogUtils.showAlert(activity, R.string.remote_user_mismatch);
                                         } else if (code.equals("notApprovedJob")) {
                                           DialogUtils.showAlert(activity, R.string.remote_job_not_approved);
                                         } else {
                                           DialogUtils.showAlert(activity, R.string.remote_error);
                                         }
                                       }
                                     }
                                     catch (Exception e) {
                                       // An unreadable reply is only logged, so the request stays
                                       // pending until the timeout.
                                       logger.error("", e);
                                     }
                                   }

                                   @Override
                                   public void onError(HttpUtils.HttpRequest req) {
                                     logger.debug("onFailure ");
                                     finishRequest();
                                   }

                                   // Uses the requestKey captured for this request, not whatever
                                   // pendingKey holds at the time.
                                   private void finishRequest() {
                                     pendingKey = null;
                                     activity.remoteFragment.closeSession(requestKey);
                                     loadingIndicator.dismiss();
                                   }
                                 }
                               )
                               .execute(activity);
  }

  private void showSecurityPledge(
    DeviceVo device,
    String acceptNum,
    String requestKey,
    String agreementString,
    boolean requiredSignature
  ) {
    SignatureDialogFragment dialog = new SignatureDialogFragment();
    dialog.configure(
      new SignatureDialogFragment.SignatureCallback() {
        @Override
        public void onSignatureCaptured(byte[] signatureBytes) {
          // With no captured bytes the request is resent with "agree"; otherwise the bytes go as
          // URL-safe Base64.
          String signatureData = "agree";

          if (signatureBytes != null) {
            signatureData = Base64.encodeToString(signatureBytes, Base64.URL_SAFE);
          }

          sendRemoteControlRequest(device, acceptNum, requestKey, signatureData);
        }
      },
      agreementString,
      requiredSignature
    );

    // The dialog is shown with the tag "security_pledge_dialog".
    dialog.show(getActivity().getSupportFragmentManager(), "security_pledge_dialog");
  }

  /**
   * The relay wait is handed to the remote fragment; on success extras[0] is the accept number and
   * extras[1] the request key, which start the request; on failure a snackbar is shown, and other
   * states are ignored.
   */
  private void waitForControl(DeviceVo device) {
    RemoteControlFragment.ControlRequest request = new RemoteControlFragment.ControlRequest();
    request.listener = new RemoteControlFragment.ControlListener() {
      public void onStateChanged(RemoteControlFragment.ControlState state, Object... extras) {
        logger.debug("onReceive >> " + state + " extras :" + extras);
        if (state == RemoteControlFragment.ControlState.ControlWaitSucces) {
          String acceptNum = (String) extras[0];
          String key = (String) extras[1];
          startRemoteControl(device, acceptNum, key);
        } else if (state == RemoteControlFragment.ControlState.ControlWaitFailed) {
          DialogUtils.showSnackbar(listView, R.string.control_wait_failed);
        }
      }
    };
    activity.remoteFragment.connectRelayServer(request);
  }

  void scheduleTimeout(String key, long delay) {
    // Message 4 carries the request key so the handler can match it against pendingKey.
    Message msg = messageHandler.obtainMessage(4);
    msg.obj = key;
    messageHandler.sendMessageDelayed(msg, delay);
  }

  /**
   * Sets the flag before closing, so any reconnect scheduled by the close or still queued finds
   * stopped true and returns.
   */
  public void stop() {
    stopped = true;
    if (socket != null) {
      socket.close();
    }
  }

  /**
   * Both loops run over the displayed groups, which may be the filtered ones.
   */
  void collapseAll() {
    for (int i = 0; i < groups.size(); i++) {
      listView.collapseGroup(i);
    }
  }

  void expandAll() {
    for (int i = 0; i < groups.size(); i++) {
      listView.expandGroup(i);
    }
  }

  // filter devices by name
  void filterDevices(String filter) {
    // An empty filter puts back the full list instead of filtering.
    if (filter.length() == 0) {
      clearFilter();
      return;
    }

    // The snapshot is taken only on the first filter after a load or clear, so later filters still
    // search every device: typing "ab" and then deleting back to "a" searches the whole list
    // again.
    if (allGroups.isEmpty()) {
      allGroups.addAll(groups);
    }

    this.filterText = filter;
    groups.clear();

    List<DeviceGroupVo> filteredGroupList = new ArrayList<>();
    DeviceGroupVo group;
    for (int i = 0; i < allGroups.size(); i++) {
      group = allGroups.get(i);
      DeviceGroupVo filteredGroup = new DeviceGroupVo();

      DeviceVo device;
      for (int j = 0; j < group.children.size(); j++) {
        device = group.children.get(j);
        // Case-insensitive substring match on the name; a null name counts as "", so it never
        // matches a non-empty filter.
        if ((device.name == null ? "" : device.name).toLowerCase().indexOf(filter.toLowerCase()) != -1) {
          filteredGroup.children.add(device);
          if (device.type == 0) {
            filteredGroup.pcCount++;
          } else if (device.type == 1) {
            filteredGroup.mobileCount++;
          }
        }
      }

      // Groups with no match are dropped. Kept groups are new objects whose counts cover only the
      // matches, so a group of 3 PCs and 1 mobile with one matching PC shows "(1)".
      if (!filteredGroup.children.isEmpty()) {
        filteredGroup.seq = group.seq;
        filteredGroup.fullName = group.fullName;
        filteredGroupList.add(filteredGroup);
      }
    }

    groups.addAll(filteredGroupList);
    expandAll();
    adapter.notifyDataSetChanged();
  }

  // hand a status code over to the UI thread
  void sendStatusCode(int code) {
    Message msg = messageHandler.obtainMessage(6);
    msg.obj = code;
    msg.sendToTarget();
  }

  // reload device list
  void reload() {
    // Both lists and the count are cleared, and the adapter is told before the new request, so the
    // list stays empty while it loads.
    deviceCount = 0;
    allGroups.clear();
    groups.clear();
    adapter.notifyDataSetChanged();
    requestDeviceList();
  }

  /**
   * filterText is cleared even when there is no snapshot to restore.
   */
  void clearFilter() {
    this.filterText = null;
    if (allGroups.isEmpty()) {
      return;
    }

    groups.clear();
    groups.addAll(allGroups);
    // Emptying the snapshot lets the next filter take a fresh one.
    allGroups.clear();

    adapter.notifyDataSetChanged();
  }

  /**
   * Its two counters feed the header count; devices of other types are in children but not counted
   * there.
   */
  private class DeviceGroupVo {
    private Long seq;
    private String fullName;
    private int pcCount;
    private int mobileCount;
    private List<DeviceVo> children = new ArrayList<>();

    @Override
    public String toString() {
      return "DeviceGroupVo{" +
             "seq=" +
             seq +
             ", name='" +
             fullName +
             '\'' +
             ", pcCount=" +
             pcCount +
             ", mobileCount=" +
             mobileCount +
             ", children=" +
             children +
             '}';
    }
  }

  /**
   * Fields come straight from the JSON; a non-null connectedHost marks the device as online.
   */
  private class DeviceVo {
    private int type;
    private String deviceId;
    private String name;
    private String os;
    private String model;
    private String memo;
    private String connectedHost;
    private Integer connectedPort;

    @Override
    public String toString() {
      return "DeviceVo{" +
             "connectedHost='" +
             connectedHost +
             '\'' +
             ", type=" +
             type +
             ", deviceId='" +
             deviceId +
             '\'' +
             ", name='" +
             name +
             '\'' +
             ", os='" +
             os +
             '\'' +
             ", model='" +
             model +
             '\'' +
             ", memo='" +
             memo +
             '\'' +
             ", connectedPort=" +
             connectedPort +
             '}';
    }
  }

  /**
   * The layout is inflated into this view itself, and its three child views are kept for reuse
   * when a header is recycled.
   */
  private class GroupHeaderView extends LinearLayout {
    TextView nameText;
    TextView countText;
    ImageView arrowIcon;

    public GroupHeaderView(Context context, int layoutId) {
      super(context);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View root = inflater.inflate(layoutId, this, true);

      nameText = (TextView) root.findViewById(R.id.group_name);
      countText = (TextView) root.findViewById(R.id.group_count);
      arrowIcon = (ImageView) root.findViewById(R.id.group_arrow);
    }
  }

  /**
   * The same pattern as the header: the row layout is inflated into the view and its children are
   * held for recycling.
   */
  private class DeviceItemView extends LinearLayout {
    TextView nameText;
    TextView osText;
    TextView modelText;
    TextView extraText;
    ImageView icon;

    public DeviceItemView(Context context, int layoutId) {
      super(context);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View root = inflater.inflate(layoutId, this, true);

      nameText = (TextView) root.findViewById(R.id.device_name);
      osText = (TextView) root.findViewById(R.id.device_os);
      modelText = (TextView) root.findViewById(R.id.device_model);
      extraText = (TextView) root.findViewById(R.id.device_extra);

      icon = (ImageView) root.findViewById(R.id.device_icon);
    }
  }

  /**
   * Reads the fragment's groups list itself, so filtering and reloading need only a
   * notifyDataSetChanged; ids are positions.
   */
  private class DeviceListAdapter extends BaseExpandableListAdapter {
    List<DeviceGroupVo> groups;
    Context context;

    public DeviceListAdapter(Context context, List<DeviceGroupVo> groups) {
      this.context = context;
      this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      DeviceGroupVo group = groups.get(groupPosition);
      return group.children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

      // A recycled convertView is reused; a new header is inflated only when there is none.
      GroupHeaderView header = (GroupHeaderView) convertView;
      if (header == null) {
        header = new GroupHeaderView(context, R.layout.item_device_group);
      }
      if (getGroupCount() > 0) {
        DeviceGroupVo group = (DeviceGroupVo) getGroup(groupPosition);
        header.nameText.setText(group.fullName);
        // The count is pcCount plus mobileCount, for example "(4)" for 3 PCs and 1 mobile.
        header.countText.setText("(" + (group.pcCount + group.mobileCount) + ")");

        if (isExpanded) {
          header.arrowIcon.setImageResource(R.drawable.ic_group_expanded);
        } else {
          header.arrowIcon.setImageResource(R.drawable.ic_group_collapsed);
        }
      }

      return header;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
      DeviceItemView item = (DeviceItemView) convertView;
      if (item == null) {
        item = new DeviceItemView(context, R.layout.item_device);
      }
      // Read before any setTextColor call, so the colours saved are those of the layout.
      if (defaultTextColors == null) {
        defaultTextColors = item.nameText.getTextColors();
      }

      if (getGroupCount() > 0) {
        DeviceVo child = (DeviceVo) getChild(groupPosition, childPosition);

        item.nameText.setText(Html.fromHtml("<b>" + child.name + "</b>"));

        // Both branches set the icon and the colour, so a recycled row never keeps the state of
        // its last device.
        if (child.connectedHost != null) {
          item.icon.setImageResource(R.drawable.ic_device_online);
          item.nameText.setTextColor(defaultTextColors);
        } else {
          item.icon.setImageResource(R.drawable.ic_device_offline);
          // Offline names are drawn in the fixed colour #333333.
          item.nameText.setTextColor(Color.parseColor("#333333"));
        }

        // Only devices whose type is not 0 show a model; PC rows set null so a recycled row does
        // not keep an old model.
        if (child.type != 0) {
          item.modelText.setText(child.model);
        } else {
          item.modelText.setText(null);
        }

        // An empty or null os hides the line.
        if (TextUtils.isEmpty(child.os)) {
          item.osText.setVisibility(View.GONE);
        } else {
          // recycled rows may have been hidden before
          item.osText.setVisibility(View.VISIBLE);
          item.osText.setText(child.os);
        }
      }

      return item;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Children must be selectable for the child click listener to receive taps.
      return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }
  }
}
