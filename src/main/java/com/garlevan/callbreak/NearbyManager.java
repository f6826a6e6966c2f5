package com.garlevan.callbreak;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garlevan.callbreak.game.AppUtils;
import com.garlevan.callbreak.game.EndpointPickerDialog;
import com.garlevan.callbreak.gameplay.NetworkGameView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection manager. This class keeps the state of the Nearby connection and provides methods to interact with the Google Nearby API.
 */
public class NearbyManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Connections.ConnectionRequestListener,
        Connections.EndpointDiscoveryListener, Connections.MessageListener {

    private static final String TAG = NearbyManager.class.getSimpleName();

    /**
     * Single shared instance, created lazily in getInstance and cleared by shutdown. The next
     * getInstance after shutdown builds a fresh GoogleApiClient.
     */
    private static NearbyManager instance = null;

    private final static int STATE_NOT_CONNECTED = 1023;
    private final static int STATE_CONNECTED = 1024;
    private final static int STATE_ADVERTISING = 1025;
    private final static int STATE_DISCOVERING = 1026;
    private final static int STATE_CONNECTED_TO_ENDPOINT = 1027;

    private NetworkActivity activity;
    private NetworkGameStatsActivity statsActivity;
    private NetworkGameView gameView;

    private EndpointPickerDialog endpointPicker;
    private AlertDialog connectionDialog;

    private GoogleApiClient googleClient;
    /**
     * Endpoint that sendMessage uses when this device is not the host. It is set when a connection
     * response succeeds, and on the host it is overwritten by each accepted request.
     */
    private String remoteEndpointId;
    private List<String> playerNames;
    /**
     * Seat of this device, set from an "init;<n>" message. For example, "init;2" gives 2.
     */
    private Integer playerIndex = 0;
    /**
     * Set true when startAdvertising runs (host role) and false when startDiscovery runs (client
     * role). sendMessage uses it to decide whether to broadcast.
     */
    private boolean advertising = false;
    private boolean connected = false;

    private int viewState = STATE_NOT_CONNECTED;
    private String lastMessage;
    /**
     * Remote ids accepted by this host, in acceptance order. At three entries, new requests are
     * refused.
     */
    private List<String> connectedEndpoints = new ArrayList<>();

    /**
     * Instantiate a GoogleApiClient.
     */
    private NearbyManager() {
        // The client is only built here. This constructor does not connect it.
        googleClient = new GoogleApiClient.Builder(AppUtils.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Nearby.CONNECTIONS_API)
                .build();
    }

    /**
     * 这个方法不暴露外面，只在内部使用
     * */
    private void setViewState(int state) {
        // activity must already be set, because three of the states dereference it. Advertising
        // and discovering leave the button layout as it is.
        viewState = state;
        switch (viewState) {
            case STATE_NOT_CONNECTED:
                activity.findViewById(R.id.layout_nearby_buttons).setVisibility(View.GONE);
                break;
            case STATE_CONNECTED:
                activity.findViewById(R.id.layout_nearby_buttons).setVisibility(View.VISIBLE);
                break;
            case STATE_ADVERTISING:
                break;
            case STATE_DISCOVERING:
                break;
            case STATE_CONNECTED_TO_ENDPOINT:
                activity.findViewById(R.id.layout_nearby_buttons).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Connect to a remote device.
     */
    private void connectTo(String remoteEndpoint, final String endpointName) {
        log("connectTo:" + remoteEndpoint + ":" + endpointName);

        // An unset or empty player name is sent as null rather than as "".
        String name = Prefs.getString(activity, "name", "");
        name = name.equals("") ? null : name;

        // The outcome arrives later in the callback; this method returns before it is known.
        // Passing this as the message listener routes the remote's payloads to onMessageReceived.
        Nearby.Connections.sendConnectionRequest(googleClient, name, remoteEndpoint, null, new Connections.ConnectionResponseCallback() {

            @Override
            public void onConnectionResponse(String remoteEndpointId, Status status, byte[] bytes) {
                Log.d(TAG, "onConnectionResponse:" + remoteEndpointId + ":" + status);
                if (status.e()) {
                    log("onConnectionResponse: " + endpointName + " SUCCESS");
                    Toast.makeText(AppUtils.getContext(), "Connected to " + endpointName, Toast.LENGTH_SHORT).show();
                    NearbyManager.this.remoteEndpointId = remoteEndpointId;
                    setViewState(STATE_CONNECTED_TO_ENDPOINT);
                    // Discovery stops on both outcomes, so after a failed attempt discovery has to
                    // be started again.
                    stopDiscovery();
                    activity.showWaitingForHost();
                } else {
                    stopDiscovery();
                    activity.resetButtons();
                    log("onConnectionResponse: " + endpointName + " FAILURE");
                    //连接失败
                }
            }

        }, this);
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Get the shared instance of this class.
     *
     * @return NearbyManager
     */
    public static NearbyManager getInstance() {
        // Double-checked lazy creation. The second null test stops two threads that both passed
        // the first test from each building a client.
        if (instance == null) {
            synchronized (NearbyManager.class) {
                if (instance == null)
                    instance = new NearbyManager();
            }
        }
        return instance;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppUtils
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A Wi-Fi link that is still being set up counts as connected. Other network types do not
        // count.
        return (mWifi != null && mWifi.isConnectedOrConnecting());
    }

    /**
     * Called to inform you that the connection to GMS has been suspended.
     *
     * @param cause the cause of the suspension
     */
    @Override
    public void onConnectionSuspended(int cause) {
        log("onConnectionSuspended: " + cause);
        // Hides the Nearby buttons so the user cannot host or join while suspended.
        setViewState(STATE_NOT_CONNECTED);
        googleClient.d();
    }

    /**
     * Called to signal that this client is connected.
     *
     * @param bundle data as part of the connection
     */
    @Override
    public void onConnected(Bundle bundle) {
        log("onConnected");
        setViewState(STATE_CONNECTED);
    }

    /**
     * Used to provider a reference to the base activity.
     *
     * @param activity base Activity
     */
    public void setActivity(NetworkActivity activity) {
        this.activity = activity;
    }

    /**
     * Used to provider a reference to the stats activity.
     *
     * @param activity StatsActivity
     */
    public void setStatsActivity(NetworkGameStatsActivity activity) {
        this.statsActivity = activity;
    }

    /**
     * Used to provider a reference to the game view.
     *
     * @param view GameView
     */
    public void setGameView(NetworkGameView view) {
        this.gameView = view;
    }

    /**
     * Called when we are having trouble connecting to GMS.
     *
     * @param connectionResult Provides additional information about the failure.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log("onConnectionFailed: " + connectionResult);
        setViewState(STATE_NOT_CONNECTED);
    }

    /**
     * Stores the player index for this device.
     *
     * @param index player index
     */
    public void setPlayerIndex(Integer index) {
        this.playerIndex = index;
    }

    /**
     * Send a message to the host, or to all connected devices when advertising.
     *
     * @param message String
     */
    public void sendMessage(String message) {
        // A client sends only to remoteEndpointId, while the host sends the same bytes to every
        // accepted endpoint. Encoding uses the platform default charset, matching the decoding in
        // onMessageReceived.
        if (!advertising) {
            Nearby.Connections.a(googleClient, remoteEndpointId, message.getBytes());
        } else {
            for (String endpointId : connectedEndpoints) {
                Nearby.Connections.a(googleClient, endpointId, message.getBytes());
            }
        }
    }

    /**
     * Send a message to a specific device.
     *
     * @param targetEndpointId Nearby End point id
     * @param message          String message
     */
    public void sendMessageTo(String targetEndpointId, String message) {
        Nearby.Connections.a(googleClient, targetEndpointId, message.getBytes());
    }

    /**
     * Called when a remote endpoint is discovered.
     *
     * @param endpointId    End point id
     * @param deviceId      device id
     * @param serviceId     service id
     * @param endpointName  name of the end point passed when advertising
     */
    @Override
    public void onEndpointFound(String endpointId, String deviceId,
                              String serviceId,
                              String endpointName) {
        Log.d(TAG, "onEndpointFound:" + endpointId + ":" + endpointName);

        // Each found endpoint builds a new picker holding only that endpoint, and the field is
        // replaced. onEndpointLost only reaches the latest picker.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Endpoint(s) Found").setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also stops discovery and resets the lobby buttons, so the
                        // user must start a new search.
                        endpointPicker.dismiss();
                        stopDiscovery();
                        activity.resetButtons();
                    }
                });

        // Create & show endpoint dialog
        endpointPicker = new EndpointPickerDialog(activity, builder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This picker holds only the endpoint it was built for, so that one is picked, and
                // its own dialog is closed, whichever picker is the newest.
                connectTo(endpointId, endpointName);
                dialog.dismiss();
            }
        });

        // add our discovered endpoint to our endpointPicker
        endpointPicker.setMultiSelect(false);
        endpointPicker.addEndpoint(endpointName, endpointId);
        endpointPicker.show();
    }

    /**
     * Called when a remote endpoint requests a connection to this endpoint.
     *
     * @param remoteEndpointId        String
     * @param remoteDeviceId          String
     * @param remoteEndpointName        String
     * @param payload       byte array
     */
    @Override
    public void onConnectionRequest(final String remoteEndpointId, String remoteDeviceId, final String remoteEndpointName, byte[] payload) {
        log("onConnectionRequest:" + remoteEndpointId + ":" + remoteEndpointName);
        // The host accepts at most three remote endpoints. Any further request is rejected at
        // once, without a dialog.
        if (connectedEndpoints.size() == 3) {
            Nearby.Connections.b(googleClient, remoteEndpointId); //reject
            return;
        }

        // The dialog cannot be cancelled, so the request is always answered with Connect or No.
        connectionDialog = new AlertDialog.Builder(activity)
                .setTitle("Connection Request")
                .setMessage("Do you want to connect to " + remoteEndpointName + "?")
                .setCancelable(false)
                .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Accept the connection
                        Nearby.Connections.acceptConnectionRequest(googleClient, remoteEndpointId, null, NearbyManager.this).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // The id is stored only once, and the player slot is the list size
                                // after adding. The first accepted endpoint gets slot 1, the
                                // second gets 2.
                                if (status.e()) {
                                    log("acceptConnectionRequest: SUCCESS");
                                    NearbyManager.this.remoteEndpointId = remoteEndpointId;
                                    if (!connectedEndpoints.contains(remoteEndpointId)) {
                                        connectedEndpoints.add(remoteEndpointId);
                                    }
                                    activity.setPlayerName(connectedEndpoints.size(), remoteEndpointName);
                                    setViewState(STATE_CONNECTED_TO_ENDPOINT);
                                } else {
                                    log("acceptConnectionRequest: FAILURE");
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Nearby.Connections.b(googleClient, remoteEndpointId);
                    }
                })
                .create();

        connectionDialog.show();
    }

    /**
     * Called when a remote endpoint sends this endpoint a payload.
     *
     * @param endpointId       End point id
     * @param payload          The bytes of the payload that was sent.
     * @param isReliableMessage whether the payload was sent reliably
     */
    @Override
    public void onMessageReceived(String endpointId, byte[] payload, boolean isReliableMessage) {
        log("onMessageReceived:" + endpointId + ":" + new String(payload));
        lastMessage = new String(payload);

        // Messages are ';'-separated with the command first. A limit of -1 keeps trailing empty
        // fields. data[0] always exists and is the whole text when there is no ';'.
        String[] data = lastMessage.split(";", -1);
        switch (data[0]) {
            case "init":
                // A malformed index is logged and the previous playerIndex is kept.
                if (data.length > 1) {
                    try {
                        setPlayerIndex(Integer.valueOf(data[1]));
                    } catch (NumberFormatException exp) {
                        log("onMessageReceived: invalid player index " + data[1]);
                    }
                }
                break;
            case "Game Starting":
                // Only clients react: they open the game screen and close the lobby and any stats
                // screen. The host ignores this command.
                if (!advertising) {
                    Intent startIntent = new Intent(AppUtils.getContext(), NetworkGameActivity.class);
                    // A start from the application's context, not from a screen, must ask for a task.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.getContext().startActivity(startIntent);
                    if(statsActivity != null) {
                        statsActivity.finish();
                        statsActivity = null;
                    }
                    activity.finish();
                }
                break;
            default:
                // Anything else goes to the game view. Messages that arrive before setGameView are
                // dropped, and processing errors are only printed.
                if (gameView != null) {
                    try {
                        gameView.processMessageAsync(lastMessage);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
        }
    }

    /**
     * Used to set the players' names, the host's first.
     *
     * @param playerNames the names, by seat
     */
    public void setPlayerNames(List<String> playerNames) {
        this.playerNames = playerNames;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * Called when a remote endpoint disconnects from this endpoint.
     *
     * @param endpointId End point id
     */
    @Override
    public void onDisconnected(String endpointId) {
        log("onDisconnected:" + endpointId);

        String errorMessage = "Connection Lost. Exiting the game.";
        if (advertising) {
            // Entry 0 of playerNames is the name sent as host in onEndpointLost, so accepted
            // endpoint i maps to entry i + 1. An unknown id gives indexOf -1 and therefore entry
            // 0.
            int disconnectedSeat = getConnectedEndpoints().indexOf(endpointId) + 1;
            errorMessage = getPlayerNames().get(disconnectedSeat) + " disconnected. Exiting the game";
        }

        // The error goes to the first screen that can show it: the lobby, then the game view, then
        // the stats screen. Each try swallows failures such as a null or finished screen so the
        // next one is tried. A screen that cannot show the error is closed instead.
        boolean success = false;
        try {
            if (googleClient != null && googleClient.e()) {
                googleClient.c();
            }
            activity.showErrorDialog(errorMessage);
            success = true;
        } catch (Exception exp) {

        }

        try {
            if (!success) {
                // With a null gameView this throws and is swallowed, leaving success false for the
                // later steps.
                gameView.showErrorDialog(errorMessage);
                success = true;
            }
        } catch (Exception exp) {
        }

        try {
            if (!success && gameView != null) {
                gameView.getActivity().finish();
            }
        } catch (Exception exp) {}

        try {
            if (!success) {
                statsActivity.showErrorDialog(errorMessage);
                success = true;
            }
        } catch (Exception exp) {
        }

        try {
            if (!success && statsActivity != null) {
                statsActivity.finish();
            }
        } catch (Exception exp) {
        }
        // Runs whatever the screens did, and drops the shared instance.
        shutdown();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getLastMessage() {
        return lastMessage;
    }


    /**
     * An endpoint that was previously available for connection is no longer.
     *
     * @param endpointId End point id
     */
    @Override
    public void onEndpointLost(String endpointId) {
        log("onEndpointLost:" + endpointId);
        //Remove endpoint from Endpoint Picker
        if (endpointPicker != null)
            endpointPicker.removeEndpoint(endpointId);
        // While this device is still discovering, a lost host only leaves the picker. The
        // connection is lost only when it is the host this device joined.
        if (!endpointId.equals(remoteEndpointId))
            return;
        // activity is dereferenced unconditionally here, so it must be set.
        activity.showErrorDialog(activity.getString(R.string.connection_lost));
        if (isAdvertising()) {
            // The host tells the remaining clients it is leaving, naming entry 0 of playerNames.
            // playerNames must therefore be set before this point when advertising.
            sendMessage("EXIT;HOST;" + playerNames.get(0));
        }

        if (gameView != null)
            gameView.getActivity().finish();

        if (statsActivity != null)
            statsActivity.finish();

        shutdown();
    }

    public List<String> getPlayerNames() {
        return playerNames;
    }

    public List<String> getConnectedEndpoints() {
        return connectedEndpoints;
    }

    /**
     * Cleanup our Google Nearby Connection.
     */
    public void shutdown() {
        if (googleClient != null && googleClient.e()) {
            googleClient.c();
        }
        // Only the singleton reference is cleared. The fields of this object keep their values.
        instance = null;
    }

    public GoogleApiClient getGoogleClient() {
        return googleClient;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public void stopDiscovery() {
        if (googleClient.e()) {
            final String serviceId = AppUtils.getContext().getString(R.string.service_id);
            Nearby.Connections.a(googleClient, serviceId);
        }
    }

    public void stopAdvertising() {
        if (googleClient.e()) {
            Nearby.Connections.a(googleClient);
        }
    }

    public boolean startAdvertising() {
        if (!isWifiConnected()) {
            log("startAdvertising: not connected to WiFi network.");
            return false;
        }

        // check we are connected to google nearby before starting advertising
        int count = 0;
        // Polls every 500 ms up to 10 times, blocking the calling thread for about 5 s at most. If
        // it gives up, the method returns false.
        while (!googleClient.e()) {
            AppUtils.sleep(500L);
            log("sleeping because googleClient is not connected");
            count++;
            if (count == 10)
                break;
        }

        if (count == 10)
            return false;

        // Set before the result arrives, so sendMessage already uses host mode while the request
        // is pending.
        advertising = true;
        log("startAdvertising");

        // Advertise for nearby connections as host.
        List<AppIdentifier> list = new ArrayList<>();
        list.add(new AppIdentifier(AppUtils.getContext().getPackageName()));
        AppMetadata appMetadata = new AppMetadata(list);
        String name = Prefs.getString(activity, "name", "");
        name = name.equals("") ? null : name;
        // The true returned below only means the request was issued. Success or failure is
        // reported later in onResult.
        Nearby.Connections.startAdvertising(googleClient, name, appMetadata, 0L, this).setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
            @Override
            public void onResult(Connections.StartAdvertisingResult startAdvertisingResult) {
                Log.d(TAG, "startAdvertising:onResult:" + startAdvertisingResult);
                if (startAdvertisingResult.getStatus().e()) {
                    log("startAdvertising:onResult: SUCCESS");
                    advertising = true;
                    connected = true;
                    activity.showAntennaButton();
                    setViewState(STATE_ADVERTISING);
                } else {
                    log("startAdvertising:onResult: FAILURE ");
                    int statusCode = startAdvertisingResult.getStatus().f();
                    // 8001 is logged as already advertising, and the current view state is kept
                    // instead of falling back to STATE_CONNECTED.
                    if (statusCode == 8001) {
                        log("STATUS_ALREADY_ADVERTISING");
                        return;
                    }

                    setViewState(STATE_CONNECTED);
                }
            }
        });

        return true;
    }

    public boolean startDiscovery() {
        if (!isWifiConnected()) {
            log("startDiscovery: not connected to WiFi network.");
            return false;
        }

        // check we are connected to google nearby before starting discovery
        int count = 0;
        while (!googleClient.e()) {
            AppUtils.sleep(500L);
            log("sleeping because googleClient is not connected");
            count++;
            if (count == 10)
                break;
        }

        if (count == 10)
            return false;

        //经过上面的处理，可以确保此时处于已经连接的状态，故可以放心地进行发现他人的操作

        advertising = false;
        // advertising has just been cleared, so from now on sendMessage targets only
        // remoteEndpointId.
        log("startDiscovery");

        activity.showMessage();

        final String serviceId = AppUtils.getContext().getString(R.string.service_id);

        Nearby.Connections.startDiscovery(googleClient, serviceId, 0L, this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.e()) {
                    log("startDiscovery:onResult: SUCCESS");
                    connected = true;
                } else {
                    // If discovery failed to start, stop discovering
                    stopDiscovery();
                }
            }
        });
        return true;
    }

    /**
     * Drops the screen references, accepted endpoints and role flags. The client, the player
     * names, the player index and the remote id are kept.
     */
    public void reset() {
        this.activity = null;
        this.gameView = null;
        this.statsActivity = null;
        this.connectedEndpoints.clear();
        this.advertising = false;
        this.connected = false;
    }
}
