/*
 * Runs a FIDO2 passwordless register and login flow for one Android activity, combining backend
 * HTTP calls, a Socket.IO connection and the Play Services FIDO2 client. initialize stores the
 * user identity and opens the socket. register and login then emit a join with the stored id and
 * fetch options from the backend through Service. They turn those options into FIDO2 creation or
 * request options and launch the system prompt with request code 1 or 2. The host activity
 * forwards its onActivityResult here, which routes the returned bytes to a handler that posts them
 * back for verification and emits the outcome on the socket. Because these steps are asynchronous,
 * the caller's PasswordlessResponse and the server challenge are kept in fields between them.
 */
package com.soldatra.passwordlesssdk;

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
     * Non-null only after a successful initialize; register, login and decline check it and answer
     * "Initialize first" when it is null.
     */
    private String username = null;
    private String name = null;
    /**
     * Sent as the id of every "join" emit, so the server can place this client in the matching
     * socket room.
     */
    private String id = null;
    private String origin = null;
    private Activity activity = null;
    /**
     * Replaced on each initialize, which first disconnects any earlier socket; register, login and
     * decline emit on it without a null check, relying on the username guard.
     */
    private Socket socket = null;
    /**
     * Set by register and login before their first request and read later by the HTTP callbacks
     * and by onActivityResult. A second register or login before the first finishes redirects all
     * later results to the newer callback; decline does not change it.
     */
    private PasswordlessResponse passwordlessResponse = null;
    /**
     * The challenge string from the latest options response, sent back unchanged as "challenge" in
     * the verify request, so the backend can match the signed result to the options it issued.
     */
    private String challengeOriginal = null;

    /**
     * The activity is used to build each Service, to get the FIDO2 client and to launch its
     * intent, so FIDO2 results arrive in this activity's onActivityResult.
     */
    public Connector(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void verifyToken(String token, PasswordlessResponse passwordlessResponse) throws Exception {
        verifyTokenInner(token, passwordlessResponse);
    }

    @Override
    public void initialize(String username, String name, String id, PasswordlessResponse passwordlessResponse) throws Exception {
        initializeInner(username, name, id, passwordlessResponse);
    }

    @Override
    public void login(PasswordlessResponse passwordlessResponse) {
        loginInner(passwordlessResponse);
    }

    @Override
    public void register(PasswordlessResponse passwordlessResponse) {
        registerInner(passwordlessResponse);
    }

    @Override
    public void decline(PasswordlessResponse passwordlessResponse) {
        declineInner(passwordlessResponse);
    }

    /**
     * The host activity must call this from its own onActivityResult; otherwise the FIDO2 result
     * never reaches the register or login handlers and no final callback is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultInner(requestCode, resultCode, data);
    }

    /**
     * Unlike the other entry points, bad arguments here throw instead of going through the
     * callback; a valid token is posted as accessToken, and the server JSON is passed on with
     * RESULT_CODE_SUCCESS.
     */
    private void verifyTokenInner(String token, PasswordlessResponse passwordlessResponse) throws Exception {
        if (token==null||token.isEmpty()) {
            throw new Exception("Token is null");
        }

        if (passwordlessResponse==null) {
            throw new Exception("Passwordless response is null");
        }

        Service service = new Service(activity);
        // JSONObject.quote escapes the token and wraps it in quotes, so a token holding a quote or
        // a backslash still gives valid JSON text.
        JSONObject post = new JSONObject("{\"accessToken\":" + JSONObject.quote(token) + "}");
        service.post("verifyToken", post,
                new VolleyCallback() {
                    @Override
                    public void onFetchComplete(JSONObject data) {
                        passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS,"success",data);
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"error - "+msg,null);
                    }
                });
    }

    /**
     * username and id must be non-empty, but name may be null; it is later sent as the text "null"
     * through String.valueOf.
     */
    private void initializeInner(String username, String name, String id, PasswordlessResponse passwordlessResponse) throws Exception {
        if (username==null||username.isEmpty()||id==null||id.isEmpty()) {
            throw new Exception("Pass all arguments");
        }
        this.username = username;
        this.name = name;
        this.id = id;
        try{
            IO.Options opts = new IO.Options();
            SocketSSL.set(opts);
            // Dropping the earlier socket keeps repeated initialize calls from leaving several
            // live connections that all join rooms.
            if (socket != null) socket.disconnect();
            socket = IO.socket(Constants.SOCKET_URL,opts);
            socket.connect();

            socket.on(Socket.EVENT_CONNECT, args -> Log.d("socket","Connected"));
            // connect() returns before the connection is made, so success here means only that the
            // socket was created and started, not that it is connected.
            passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS,"Initialize success",null);
        }catch (Exception e){
            // Clearing username makes later register, login and decline calls report "Initialize
            // first"; name and id keep the values just given.
            this.username = null;
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
        }

    }

    /**
     * Sends the stored id as a join event on the socket before fetching options. If building that
     * JSON fails, payload stays null and is emitted as is.
     */
    private void registerInner(PasswordlessResponse passwordlessResponse) {
        if (username==null) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Initialize first",null);
            return;
        }
        JSONObject payload=null;
        try {
            payload = new JSONObject("{\"id\":"+JSONObject.quote(id)+"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The join is emitted before the options request, so the server has this client in the
        // room before registration results are emitted.
        socket.emit("join",payload);
        try {
            // Stored before the request so the Volley callbacks and onActivityResult report to
            // this caller.
            this.passwordlessResponse = passwordlessResponse;
            getRpRegistration();
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
        }
    }

    private void getRpRegistration() throws JSONException {
        Service service = new Service(activity);
        // org.json accepts the unquoted keys here. For a null name, String.valueOf gives "null",
        // so the body becomes {"username":"...","name":"null"}.
        JSONObject post = new JSONObject("{username:"+JSONObject.quote(username)+",name:"+JSONObject.quote(String.valueOf(name))+"}");
        service.post("registerOperator", post,
                new VolleyCallback() {
                    @Override
                    public void onFetchComplete(JSONObject data) {
                        registerFidoPopup(data);
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,msg,null);
                    }
                });
    }

    /**
     * Turns the backend's creation options into a FIDO2 register intent. A reply with errorCode
     * equal to RESULT_CODE_FAILED (-1) is reported with its errorMessage, and the FIDO client is
     * never called. A missing field such as rp.name makes getString throw, and the outer catch
     * reports that message.
     */
    private void registerFidoPopup(JSONObject data) {
        try {
            if(data.has("errorCode")&&data.getInt("errorCode")==Constants.RESULT_CODE_FAILED){
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,data.getString("errorMessage"),null);
                return;
            }
            String challenge=data.getString("challenge");
            // Kept so handleRegisterResponse can send the same challenge string back.
            challengeOriginal = challenge;
            String rpName=data.getJSONObject("rp").getString("name");
            String userId=data.getJSONObject("user").getString("id");
            String userName=data.getJSONObject("user").getString("name");
            String userDisplayName=data.getJSONObject("user").getString("displayName");

            List<PublicKeyCredentialParameters> params = new ArrayList<>();
            // Only ES256 (ECDSA P-256 with SHA-256) is offered as the credential algorithm.
            params.add(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY.toString(), EC2Algorithm.ES256.getAlgoValue()));
            // The RP id comes from Constants, not from the server reply; only the display name
            // comes from the server, and the icon is null.
            PublicKeyCredentialRpEntity rpEntity = new PublicKeyCredentialRpEntity(Constants.RP_ID, rpName, null);
            // userId.getBytes() uses the platform default charset, so the user handle is the bytes
            // of the id text, not a decoding of it.
            PublicKeyCredentialUserEntity userEntity = new PublicKeyCredentialUserEntity(userId.getBytes(), userName, null, userDisplayName);
            PublicKeyCredentialCreationOptions options =
                    new PublicKeyCredentialCreationOptions.Builder()
                            .setRp(rpEntity)//Relying party
                            .setUser(userEntity)
                            .setChallenge(challenge.getBytes())//shared token between service and library for verification
                            .setAttestationConveyancePreference(AttestationConveyancePreference.DIRECT)
                            .setParameters(params)
                            .build();
            Fido2ApiClient fidoApiClient = null;
            try {
                fidoApiClient = Fido.getFido2ApiClient(activity);
            } catch (Exception ignored) { }

            // On success the pending intent is launched with request code 1, which
            // onActivityResultInner uses to choose the attestation parser.
            Task<PendingIntent> result = fidoApiClient.getRegisterPendingIntent(options);
            result.addOnSuccessListener(
                    new OnSuccessListener<PendingIntent>() {
                        @Override
                        public void onSuccess(PendingIntent pendingIntent) {
                            try {
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1, null, 0, 0, 0);
                            } catch (Exception e) {
                                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                            }
                        }
                    });
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
        }
    }

    /**
     * Follows the same guard, join and store steps as registerInner, but requests sign-in options
     * instead.
     */
    private void loginInner(PasswordlessResponse passwordlessResponse) {
        if (username==null) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Initialize first",null);
            return;
        }
        JSONObject payload=null;
        try {
            payload = new JSONObject("{\"id\":"+JSONObject.quote(id)+"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("join",payload);
        try {
            this.passwordlessResponse = passwordlessResponse;
            getRpLogin();
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
        }
    }

    private void getRpLogin() throws JSONException {
        Service service = new Service(activity);
        // Same body as the registration options request, posted to the login endpoint.
        JSONObject post = new JSONObject("{username:"+JSONObject.quote(username)+",name:"+JSONObject.quote(String.valueOf(name))+"}");
        service.post("loginOperator",  post,
                new VolleyCallback() {
                    @Override
                    public void onFetchComplete(JSONObject res) {
                        loginFidoPopup(res);
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,msg,null);
                    }
                });
    }

    /**
     * Builds FIDO2 sign options from the backend reply: the same errorCode check as registration,
     * then the challenge and an allow list of credential ids. A missing allowCredentials array
     * throws, and the outer catch reports it.
     */
    private void loginFidoPopup(JSONObject data) {
        try {
            if(data.has("errorCode")&&data.getInt("errorCode")==Constants.RESULT_CODE_FAILED){
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,data.getString("errorMessage"),null);
                return;
            }
            String challenge = data.getString("challenge");
            // Kept so handleLoginResponse can return the challenge the assertion was made over.
            challengeOriginal = challenge;
            JSONArray allowCredentials = data.getJSONArray("allowCredentials");

            List<PublicKeyCredentialDescriptor> params = new ArrayList<>();
            // Each id arrives in base64url; mapping '-' to '+' and '_' to '/' gives the standard
            // alphabet that Base64.DEFAULT decodes, e.g. "ab-_" becomes "ab+/". An empty array
            // gives an empty allow list.
            for (int i=0;i<allowCredentials.length();i++){
                JSONObject allowCredential = (JSONObject)allowCredentials.get(i);
                List<Transport> transports = new ArrayList<>();
                // Each allowed credential is limited to the internal (platform) authenticator
                // transport.
                transports.add(Transport.INTERNAL);
                params.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY.toString(), Base64.decode(allowCredential.getString("id").replace("-","+").replace("_","/"), Base64.DEFAULT), transports));

            }
            // The RP id must match the one used in registerFidoPopup, or the stored credentials
            // will not be offered.
            PublicKeyCredentialRequestOptions options =
                    new PublicKeyCredentialRequestOptions.Builder()
                            .setRpId(Constants.RP_ID)
                            .setAllowList(params)
                            .setChallenge(challenge.getBytes())
                            .build();

            // The pending intent from Play Services is launched only from the success listener, so
            // the prompt appears after that task completes.
            Task<PendingIntent> result = Fido.getFido2ApiClient(activity).getSignPendingIntent(options);
            result.addOnSuccessListener(
                    new OnSuccessListener<PendingIntent>() {
                        @Override
                        public void onSuccess(PendingIntent pendingIntent) {
                            try {
                                // Request code 2 marks sign-in; onActivityResult uses it to
                                // choose the assertion parser.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 2, null, 0, 0, 0);
                            } catch (Exception e) {
                                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                            }
                        }
                    });
        } catch (Exception e) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
        }
    }

    /**
     * Emits join and then a decline-process event with a fixed message. It reports success as soon
     * as the emits are queued and does not wait for any server reply, and it does not replace the
     * stored passwordlessResponse.
     */
    private void declineInner(PasswordlessResponse passwordlessResponse) {
        if (username==null) {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Initialize first",null);
            return;
        }
        JSONObject payload=null;
        try {
            payload = new JSONObject("{\"id\":"+JSONObject.quote(id)+"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("join",payload);
        socket.emit("decline-process","{\"errorMessage\":\"user declined the request\"}");
        passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS,"Decline success",null);
    }

    /**
     * Both branches have the same shape; requestCode 1 uses the attestation parser and 2 the
     * assertion parser, and other codes are not this SDK's. The error extra is checked before the
     * response extra.
     */
    private void onActivityResultInner(int requestCode, int resultCode, Intent data){
        if(requestCode == 1){
            if (resultCode == Activity.RESULT_OK) { // response here
                if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)) {
                    byte[] errorBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA);
                    handleErrorResponse(errorBytes);
                } else if (data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)) {
                    byte[] registerResponseBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    try {
                        handleRegisterResponse(registerResponseBytes);
                    } catch (Exception e) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) { // user canceled
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Operation is cancelled",null);
            } else { //  other cases to failed
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Operation failed, with resultCode: " + resultCode,null);
            }
        }else if(requestCode == 2){
            if (resultCode == Activity.RESULT_OK) { // response here
                if (data.hasExtra(Fido.FIDO2_KEY_ERROR_EXTRA)) {
                    byte[] errorBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_ERROR_EXTRA);
                    handleErrorResponse(errorBytes);
                } else if (data.hasExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA)) {
                    byte[] responseBytes = data.getByteArrayExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA);
                    try {
                        handleLoginResponse(responseBytes);
                    } catch (Exception e) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) { // user canceled
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Operation is cancelled",null);
            } else { //  other cases to failed
                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"Operation failed, with resultCode: " + resultCode,null);
            }
        }
    }

    /**
     * Deserializes the authenticator's error, emits it as decline-process on the socket, and then
     * reports failure. This handler serves both request codes, so a NOT_ALLOWED_ERR from
     * registration also gets the registration hint.
     */
    private void handleErrorResponse(byte[] errorBytes) {
        AuthenticatorErrorResponse authenticatorErrorResponse = AuthenticatorErrorResponse.deserializeFromBytes(errorBytes);
        // errorName is the ErrorCode enum constant name, such as NOT_ALLOWED_ERR, which the check
        // below compares against.
        String errorName = authenticatorErrorResponse.getErrorCode().name();

        String errorMessage = "An Error occurred !!! error name:"
                                + errorName + ", error message:"
                                + authenticatorErrorResponse.getErrorMessage();
        socket.emit("decline-process","{\"errorMessage\":\""+errorMessage+"\"}");
        // NOT_ALLOWED_ERR is turned into a hint to register; any other error passes the built
        // message through wrapped in an errorMessage JSON text.
        if(errorName.equals("NOT_ALLOWED_ERR")){
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"User not exist, go for registration",null);
        }else {
            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,"{\"errorMessage\":\"" + errorMessage + "\"}",null);
        }
    }

    /**
     * Encodes the attestation parts and posts them with username and challengeOriginal for server
     * verification, then emits the result on the socket. Success is reported only when the server
     * returns verified true.
     */
    private void handleRegisterResponse(byte[] registerResponseBytes) throws Exception {

        AuthenticatorAttestationResponse authenticatorAttestationResponse = AuthenticatorAttestationResponse.deserializeFromBytes(registerResponseBytes);

        // Base64.DEFAULT uses the standard alphabet with padding and adds line breaks every 76
        // characters. The newlines are removed below so each value stays one JSON string:
        // 100 bytes encode to 136 characters, broken after the 76th.
        String keyHandleB64 = Base64.encodeToString(authenticatorAttestationResponse.getKeyHandle(), Base64.DEFAULT);
        String clientDataB64 = Base64.encodeToString(authenticatorAttestationResponse.getClientDataJSON(), Base64.DEFAULT);
        String attestationObjectB64 = Base64.encodeToString(authenticatorAttestationResponse.getAttestationObject(), Base64.DEFAULT);

        String id = keyHandleB64.replace("\n", "");
        String clientDataJSON = clientDataB64.replace("\n", "");
        String attestationObject = attestationObjectB64.replace("\n", "");

        Service service = new Service(activity);
        // Body shape:
        // {"username","challenge","credential":{"id","response":{"attestationObject","clientDataJSON"}}},
        // with each binary value in standard Base64 with padding, not base64url.
        JSONObject post = new JSONObject("{\"username\":"+JSONObject.quote(username)+",\"challenge\":"+JSONObject.quote(challengeOriginal) +
                " ,\"credential\":{ \"id\": \""+id+"\" , " +
                "\"response\": {\"attestationObject\":\""+attestationObject+"\",\"clientDataJSON\":\""+clientDataJSON+"\" }}}");
        service.post("verify-registerOperator-attestation-android", post,
                new VolleyCallback() {
                    @Override
                    public void onFetchComplete(JSONObject data) {
                        try {
                            // A reply without "verified" makes getBoolean throw, so the catch
                            // below treats it like a failed verification and emits
                            // decline-process.
                            if(data.getBoolean("verified")){
                                // The full server reply is emitted so the other socket client
                                // receives the verification data.
                                socket.emit("registration-response",data);
                                passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS,"Registration Successful.",null);
                            }else{
                                socket.emit("decline-process",data);
                                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,data.toString(),null);
                            }
                        } catch (Exception e) {
                            socket.emit("decline-process",data);
                            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                        }
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,msg,null);
                    }
                });

    }


    /**
     * Mirrors handleRegisterResponse for sign-in: the same Base64 and newline handling, then a
     * verify post and a socket emit of the result.
     */
    private void handleLoginResponse(byte[] responseBytes) throws JSONException {
        AuthenticatorAssertionResponse authenticatorAssertionResponse = AuthenticatorAssertionResponse.deserializeFromBytes(responseBytes);

        String keyHandleB64 = Base64.encodeToString(authenticatorAssertionResponse.getKeyHandle(), Base64.DEFAULT);
        String clientDataB64 = Base64.encodeToString(authenticatorAssertionResponse.getClientDataJSON(), Base64.DEFAULT);
        String authenticatorDataB64 = Base64.encodeToString(authenticatorAssertionResponse.getAuthenticatorData(), Base64.DEFAULT);
        String signatureB64 = Base64.encodeToString(authenticatorAssertionResponse.getSignature(), Base64.DEFAULT);

        String id = keyHandleB64.replace("\n", "");
        String clientDataJSON = clientDataB64.replace("\n", "");
        String authenticatorData = authenticatorDataB64.replace("\n", "");
        String signature = signatureB64.replace("\n", "");


        Service service = new Service(activity);
        // Unlike registration, id and response sit at the top level here rather than inside a
        // credential object, and response also carries authenticatorData and signature.
        JSONObject post = new JSONObject("{\"username\":"+JSONObject.quote(username)+",\"challenge\":"+JSONObject.quote(challengeOriginal) +
                " ,\"id\": \""+id+"\" , " +
                "\"response\": {\"authenticatorData\":\""+authenticatorData+"\",\"clientDataJSON\":\""+clientDataJSON+"\"," +
                "\"signature\":\""+signature+"\" }}");
        service.post("verify-loginOperator-assertion-android", post,
                new VolleyCallback() {
                    @Override
                    public void onFetchComplete(JSONObject data) {
                        try {
                            // Only verified true counts as login success; false, a missing key or
                            // another exception emits decline-process with the server data.
                            if(data.getBoolean("verified")){
                                socket.emit("login-response",data);
                                passwordlessResponse.response(Constants.RESULT_CODE_SUCCESS,"Login Successful.",null);
                            }else{
                                socket.emit("decline-process",data);
                                passwordlessResponse.response(Constants.RESULT_CODE_FAILED,data.toString(),null);
                            }
                        } catch (Exception e) {
                            socket.emit("decline-process",data);
                            passwordlessResponse.response(Constants.RESULT_CODE_FAILED,e.getMessage(),null);
                        }
                    }

                    @Override
                    public void onFetchFailure(String msg) {
                        passwordlessResponse.response(Constants.RESULT_CODE_FAILED,msg,null);
                    }
                });
    }
}
