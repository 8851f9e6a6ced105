/*
 * Runs passwordless FIDO2 registration and login for an Android activity, combining HTTP calls
 * made through Service with a socket.io connection that reports outcomes. initialize stores the
 * user fields and opens the socket. register and login then join a socket room keyed by id, fetch
 * options from the server and launch the Google Play FIDO2 intent with request code 1 or 2. The
 * host activity must forward its onActivityResult here; that path decodes the authenticator
 * output, posts it back for verification and emits a socket event. The PasswordlessResponse passed
 * to the latest register or login is kept in a field and receives the later callbacks of that
 * flow.
 */
package com.soldatra.passwordlesssdkclient;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector implements ConnectorInterface {
    /**
     * username also acts as the initialized flag: register, login and decline check it for null,
     * and a failed initialize resets it to null.
     */
    private String username = null;
    private String name = null;
    private String id = null;
    private String clientId = null;
    private Activity activity = null;
    /**
     * Replaced on every successful initialize. It is used for the room join and for every later
     * emit, so it must exist before register, login or decline run.
     */
    private Socket socket = null;
    /**
     * Set just before each register or login request. Every asynchronous callback of that flow
     * reads this field rather than a local, so starting a second flow redirects the first flow's
     * remaining callbacks.
     */
    private PasswordlessResponse passwordlessResponse = null;
    /**
     * The challenge string exactly as the server sent it. The authenticator is given this string's
     * bytes, and the string itself is posted back unchanged during verification.
     */
    private String challengeOriginal = null;

    /**
     * The activity supplies the dialogs and cache directory for Service and the FIDO2 client
     * context, and it launches the intent sender, so FIDO2 results arrive at its onActivityResult.
     */
    public Connector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void verifyToken(String token, PasswordlessResponse response) throws Exception {
        verifyTokenInner(token, response);
    }

    @Override
    public void initialize(String username, String name, String id, String clientId, PasswordlessResponse response) throws Exception {
        initializeInner(username, name, id, clientId, response);
    }

    @Override
    public void login(PasswordlessResponse response) {
        loginInner(response);
    }

    @Override
    public void register(PasswordlessResponse response) {
        registerInner(response);
    }

    @Override
    public void decline(PasswordlessResponse response) {
        declineInner(response);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultInner(requestCode, resultCode, data);
    }


    /**
     * Invalid input throws instead of calling back. Otherwise the token is posted as accessToken,
     * and on success the server's JSON is handed through as the data argument.
     */
    private void verifyTokenInner(String token, PasswordlessResponse pr) throws Exception {
        if (token == null || token.isEmpty()) {
            throw new Exception("Token is null");
        } else if (pr == null) {
            throw new Exception("Passwordless response is null");
        } else {
            new Service(activity).post("verifyToken", new JSONObject().put("accessToken", token), new VolleyCallback() {
                @Override
                public void onFetchComplete(JSONObject result) {
                    pr.response(Constants.RESULT_CODE_SUCCESS, "success", result);
                }

                @Override
                public void onFetchFailure(String msg) {
                    pr.response(Constants.RESULT_CODE_FAILED, "error - " + msg, null);
                }
            });
        }
    }

    /**
     * Validation throws before any field changes. name may be null; it is later sent as
     * String.valueOf(name), which gives "null". Success is reported as soon as connect() has been
     * called, not when the connection is established; the connect listener only logs.
     */
    private void initializeInner(String username, String name, String id, String clientId, PasswordlessResponse pr) throws Exception {
        if (clientId == null || clientId.isEmpty() || username == null
                || username.isEmpty() || id == null || id.isEmpty()) {
            throw new Exception("Pass all arguments");
        }
        this.username = username;
        this.name = name;
        this.id = id;
        this.clientId = clientId;
        try {
            IO.Options opts = new IO.Options();
            SocketSSL.set(opts);
            // Disconnects any socket from an earlier initialize so that each Connector keeps only
            // one live connection.
            if (socket != null) socket.disconnect();
            socket = IO.socket(Constants.SOCKET_URL, opts);
            socket.connect();
            socket.on("connect", args -> Log.d("socket", "Connected"));
            pr.response(Constants.RESULT_CODE_SUCCESS,  "Initialize success", null);
        } catch (Exception e) {
            // The other fields keep the new values, but clearing username alone is enough for
            // register, login and decline to answer "Initialize first".
            this.username = null;
            pr.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
        }
    }

    /**
     * The room is joined with id before options are requested, so socket events emitted later in
     * this flow go out on a connection that has already joined. pr is stored before
     * getRpRegistration because every asynchronous stage reports through the field.
     */
    private void registerInner(PasswordlessResponse pr) {
        if (username == null || clientId == null) {
            pr.response(Constants.RESULT_CODE_FAILED, "Initialize first", null);
        } else {
            JSONObject payload = null;
            try {
                payload = new JSONObject().put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If the put above failed, payload is still null and the join is emitted with a null
            // payload.
            socket.emit("join", payload);
            try {  this.passwordlessResponse = pr;getRpRegistration();} catch (Exception e) { pr.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);}

        }
    }

    /**
     * Posts username, name and clientId to registerUser. A successful reply is treated as the
     * credential creation options, and a transport or HTTP failure goes straight to the stored
     * response.
     */
    private void getRpRegistration() throws JSONException {
        new Service(activity).post("registerUser", new JSONObject().put("username", username).put("name", String.valueOf(name)).put("clientId", clientId), new VolleyCallback() {
            @Override
            public void onFetchComplete(JSONObject result) {
                registerFidoPopup(result);
            }

            @Override
            public void onFetchFailure(String msg) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, msg, null);
            }
        });
    }

    /**
     * The server can answer with a success status but carry errorCode -1 and an errorMessage; that
     * case is reported as a failure. Any missing key among challenge, rp.name, user.id, user.name
     * or user.displayName throws JSONException, and the outer catch reports it.
     */
    private void registerFidoPopup(JSONObject result) {
        try {
            if (result.has("errorCode") && result.getInt("errorCode") == Constants.RESULT_CODE_FAILED) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, result.getString("errorMessage"), null);
            } else {

                String challenge = result.getString("challenge");
                challengeOriginal = challenge;
                String rpName = result.getJSONObject("rp").getString("name");
                String userId = result.getJSONObject("user").getString("id");
                String userName = result.getJSONObject("user").getString("name");
                String userDisplayName = result.getJSONObject("user").getString("displayName");

                List<PublicKeyCredentialParameters> params = new ArrayList<>();
                // Only ES256 (ECDSA over P-256 with SHA-256) is offered as the credential
                // algorithm.
                params.add(new PublicKeyCredentialParameters(
                        PublicKeyCredentialType.PUBLIC_KEY.toString(),
                        EC2Algorithm.ES256.getAlgoValue()));
                // The relying-party id comes from RP_ID_CLIENT and not from the server reply; only
                // the rp display name comes from the server. The user id and the challenge are the
                // raw bytes of their strings and are not decoded from base64.
                PublicKeyCredentialCreationOptions.Builder optBuilder = new PublicKeyCredentialCreationOptions.Builder()
                        .setRp(new PublicKeyCredentialRpEntity(Constants.RP_ID_CLIENT,
                                rpName,
                                null))//Icon url optional
                        .setUser(new PublicKeyCredentialUserEntity(
                                userId.getBytes(),
                                userName,
                                null, // icon url is optional
                                userDisplayName))
                        .setChallenge(challenge.getBytes())
                        .setAttestationConveyancePreference(AttestationConveyancePreference.DIRECT)
                        .setParameters(params);

                PublicKeyCredentialCreationOptions options = optBuilder.build();
                Fido2ApiClient fidoApiClient = null;
                try {
                    fidoApiClient = Fido.getFido2ApiClient(activity);
                } catch (Exception ex) {

                }


                // Only success is listened for. On success the pending intent is started with
                // request code 1, which onActivityResultInner maps to registration.
                Task<PendingIntent> task = fidoApiClient.getRegisterPendingIntent(options);
                task.addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                    @Override
                    public void onSuccess(PendingIntent pendingIntent) {
                        try {
                            // request code 1: registration
                            activity.startIntentSenderForResult(
                                    pendingIntent.getIntentSender(), 1, null, 0, 0, 0);
                        } catch (Exception ex) {
                            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, ex.getMessage(), null);
                        }
                    }
                });

            }
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
        }
    }

    /**
     * Mirrors registerInner, except that it checks only username and posts to loginUser.
     */
    private void loginInner(PasswordlessResponse pr) {
        if (username == null) {
            pr.response(Constants.RESULT_CODE_FAILED, "Initialize first", null);
        } else {
            JSONObject payload = null;
            try {
                payload = new JSONObject().put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("join", payload);
            try { this.passwordlessResponse = pr; getRpLogin();}catch(Exception e){  pr.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);}
        }
    }

    /**
     * The request body matches the registration request. The reply is treated as assertion request
     * options and handed to loginFidoPopup.
     */
    private void getRpLogin() throws JSONException {
        new Service(activity).post("loginUser", new JSONObject().put("username", username).put("name", String.valueOf(name)).put("clientId", clientId), new VolleyCallback() {

            @Override
            public void onFetchComplete(JSONObject result) {
                loginFidoPopup(result);
            }

            @Override
            public void onFetchFailure(String msg) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, msg, null);
            }
        });
    }

    /**
     * Uses the same errorCode check as registration. An empty allowCredentials array produces an
     * empty allow list. Every descriptor is given only the INTERNAL transport.
     */
    private void loginFidoPopup(JSONObject result) {
        try {
            if (result.has("errorCode") && result.getInt("errorCode") == Constants.RESULT_CODE_FAILED) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, result.getString("errorMessage"), null);
            } else {

                String challenge = result.getString("challenge");
                challengeOriginal = challenge;
                JSONArray allowCredentials = result.getJSONArray("allowCredentials");

                List<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();

                for (int i = 0; i < allowCredentials.length(); i++) {

                    JSONObject allowCredential = (JSONObject) allowCredentials.get(i);
                    List<Transport> transports = new ArrayList<>();
                    transports.add(Transport.INTERNAL);
                    // credential ids arrive base64url-encoded
                    allowList.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY.toString(), Base64.decode(allowCredential.getString("id").replace("-", "+").replace("_", "/"), Base64.DEFAULT), transports));

                }

                // The rp id must be the same RP_ID_CLIENT used at registration, or the
                // authenticator will not match the stored credentials.
                PublicKeyCredentialRequestOptions.Builder optBuilder = new PublicKeyCredentialRequestOptions.Builder()
                        .setRpId(Constants.RP_ID_CLIENT)
                        .setAllowList(allowList)
                        .setChallenge(challenge.getBytes());


                PublicKeyCredentialRequestOptions options = optBuilder.build();

                Fido2ApiClient fidoApiClient = Fido.getFido2ApiClient(activity);

                // As with registration, only success is handled. The intent is started with
                // request code 2 so that the result is routed to the login branch.
                Task<PendingIntent> task = fidoApiClient.getSignPendingIntent(options);
                task.addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                    @Override
                    public void onSuccess(PendingIntent pendingIntent) {
                        try {
                            // request code 2: login
                            activity.startIntentSenderForResult(
                                    pendingIntent.getIntentSender(), 2, null, 0, 0, 0);
                        } catch (Exception ex) {
                            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, ex.getMessage(), null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
        }
    }

    /**
     * Joins the room and emits decline-process with a fixed message. It reports success to pr at
     * once without waiting for any acknowledgement, and it does not touch the stored flow
     * response.
     */
    private void declineInner(PasswordlessResponse pr) {
        if (username == null) {
            pr.response(Constants.RESULT_CODE_FAILED, "Initialize first", null);
        } else {
            JSONObject payload = null;
            try {
                payload = new JSONObject().put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit("join", payload);
            socket.emit("decline-process", "{\"errorMessage\":\"user declined the request\"}");
            pr.response(Constants.RESULT_CODE_SUCCESS, "Decline success", null);
        }
    }

    /**
     * Request code 1 is registration and 2 login; other codes are not this SDK's. On RESULT_OK the
     * error extra is checked first, so it wins when both extras are present. If neither extra is
     * present, no response is sent.
     */
    private void onActivityResultInner(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Register
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)) {
                    byte[] errorBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA);
                    handleErrorResponse(errorBytes);
                }else if(data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)){
                    byte[] registerResponseBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    try {
                        handleRegisterResponse(registerResponseBytes);
                    }catch(Exception e){
                        // Exceptions raised while the verification post is built, such as
                        // JSONException, are reported to the flow's stored response.
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, "Operation is cancelled", null);
            } else {
                // Any result code other than OK or CANCELED is reported with its number, for
                // example "Operation failed, with resultCode: 5".
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, "Operation failed, with resultCode: " + resultCode, null);
            }
        } else if (requestCode == 2) {
            // Login
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)) {
                    byte[] errorBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA);
                    handleErrorResponse(errorBytes);
                } else if (data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)){
                    byte[] responseBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    try {
                        handleLoginResponse(responseBytes);
                    } catch (Exception e) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
                    }
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, "Operation is cancelled", null);
            } else {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, "Operation failed, with resultCode: " + resultCode, null);
            }
        }
    }

    /**
     * The error is first emitted as decline-process so socket listeners learn that the flow ended.
     * NOT_ALLOWED_ERR is then turned into a hint to register; any other error returns the whole
     * built string as the message.
     */
    private void handleErrorResponse(byte[] responseBytes) {

        AuthenticatorErrorResponse authenticatorErrorResponse = AuthenticatorErrorResponse.deserializeFromBytes(responseBytes);
        String errorName = authenticatorErrorResponse.getErrorCode().name();
        // The string is assembled by concatenation and is sent as JSON-shaped text, not as a
        // JSONObject.
        String errorMessage = "{\"errorMessage\":\"An Error occurred !!! error name:"+errorName+", error message:"+authenticatorErrorResponse.getErrorMessage()+"\"}";
        socket.emit("decline-process", errorMessage);
        if(errorName.equals("NOT_ALLOWED_ERR")) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, "User not exist, go for registration", null);
        } else{
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED, errorMessage, null);
        }
    }

    /**
     * The key handle, clientDataJSON and attestationObject are each base64-encoded and posted with
     * clientId, username and the stored challenge, nested as credential.id and
     * credential.response.
     */
    private void handleRegisterResponse(byte[] responseBytes) throws Exception {
        //base64 encode and send to server to verify.
        AuthenticatorAttestationResponse authenticatorAttestationResponse = AuthenticatorAttestationResponse.deserializeFromBytes(responseBytes);
        // Base64.DEFAULT is standard Base64 with '+', '/' and padding, not base64url.
        String keyhandle=  Base64.encodeToString(authenticatorAttestationResponse.getKeyHandle(), Base64.DEFAULT);
        String clientData = Base64.encodeToString(authenticatorAttestationResponse.getClientDataJSON(), Base64.DEFAULT);
        String attestationObject = Base64.encodeToString(authenticatorAttestationResponse.getAttestationObject(), Base64.DEFAULT);

        // Base64.DEFAULT breaks lines every 76 characters, so the newlines are removed to give
        // single-line values for the JSON body.
        keyhandle = keyhandle.replace("\n", "");
        clientData = clientData.replace("\n", "");
        attestationObject = attestationObject.replace("\n", "");

        new Service(activity).post("verify-registerUser-attestation-android", new JSONObject().put("clientId", clientId).put("username", username).put("challenge", challengeOriginal).put("credential", new JSONObject().put("id", keyhandle).put("response", new JSONObject().put("attestationObject", attestationObject).put("clientDataJSON", clientData))), new VolleyCallback() {
            @Override
            public void onFetchComplete(JSONObject result) {
                try {
                    // getBoolean throws if "verified" is missing. The catch then treats that case
                    // as a failure: it emits decline-process and reports the exception message.
                    if (result.getBoolean("verified")) {

                        // On success the server's reply is forwarded on the socket as
                        // registration-response before the caller is told.
                        socket.emit("registration-response", result);
                        passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS, "Registration Successful.", null);
                    } else {
                        socket.emit("decline-process", result);
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED, result.toString(), null);
                    }
                } catch (Exception e) {
                    socket.emit("decline-process", result);
                    passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
                }
            }

            @Override
            public void onFetchFailure(String msg) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, msg, null);
            }
        });

    }

    /**
     * Encodes the key handle, clientDataJSON, authenticatorData and signature in the same way as
     * registration. Unlike registration, id and response are placed at the top level of the body
     * rather than under a credential object.
     */
    private void handleLoginResponse(byte[] responseBytes) throws JSONException {

        AuthenticatorAssertionResponse authenticatorAssertionResponse = AuthenticatorAssertionResponse.deserializeFromBytes(responseBytes);

        String keyhandle = Base64.encodeToString(authenticatorAssertionResponse.getKeyHandle(), Base64.DEFAULT);
        String clientData = Base64.encodeToString(authenticatorAssertionResponse.getClientDataJSON(), Base64.DEFAULT);
        String authData = Base64.encodeToString(authenticatorAssertionResponse.getAuthenticatorData(), Base64.DEFAULT);
        String signature = Base64.encodeToString(authenticatorAssertionResponse.getSignature(), Base64.DEFAULT);

        // Newlines added by Base64.DEFAULT are removed here for the same reason as in
        // handleRegisterResponse.
        keyhandle = keyhandle.replace("\n", "");
        clientData = clientData.replace("\n", "");
        authData = authData.replace("\n", "");
        signature = signature.replace("\n", "");

        new Service(activity).post("verify-loginUser-assertion-android", new JSONObject().put("clientId", clientId).put("username", username).put("challenge", challengeOriginal).put("id", keyhandle).put("response", new JSONObject().put("authenticatorData", authData).put("clientDataJSON", clientData).put("signature", signature)), new VolleyCallback() {
            @Override
            public void onFetchComplete(JSONObject result) {
                try {
                    // Same rule as registration: a true "verified" emits login-response, while
                    // false or a missing key emits decline-process and reports a failure.
                    if (result.getBoolean("verified")) {
                        socket.emit("login-response", result);
                        passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS, "Login Successful.", null);
                    } else {
                        socket.emit("decline-process", result );
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED, result.toString(), null);
                    }
                } catch (Exception e) {
                    socket.emit("decline-process", result );
                    passwordlessResponse.response(Constants.RESULT_CODE_FAILED, e.getMessage(), null);
                }
            }

            @Override
            public void onFetchFailure(String msg) {
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED, msg, null);

            }
        });
    }
}
