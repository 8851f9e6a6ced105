/*
 * Stand-in for Google Play services' FIDO2 authenticator prompt, which isn't here (see
 * ShadowFido2ApiClient). Its one button, Confirm, answers the request it was started with as an
 * authenticator does; leaving it otherwise (Back) cancels.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callConstructor;

public class AuthenticatorActivity extends Activity {
    static final String REGISTER = "standin.fido.REGISTER";
    static final String SIGN = "standin.fido.SIGN";
    static final String OPTIONS = "options";
    /** The key that signs for every credential this stand-in makes. */
    private static KeyPair key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(v -> {
            try {
                setResult(RESULT_OK, answer(getIntent().getByteArrayExtra(OPTIONS)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            finish();
        });
        setContentView(confirm);
    }

    private Intent answer(byte[] options) throws Exception {
        if (REGISTER.equals(getIntent().getAction())) {
            PublicKeyCredentialCreationOptions creation = PublicKeyCredentialCreationOptions.deserializeFromBytes(options);
            byte[] keyHandle = new byte[32];
            new SecureRandom().nextBytes(keyHandle);
            // This registration's authenticator data has no attested credential data or public
            // key, and the key handle is random bytes. A real authenticator's registration carries
            // the new credential's public key.
            AuthenticatorAttestationResponse response = callConstructor(AuthenticatorAttestationResponse.class,
                    from(byte[].class, keyHandle),
                    from(byte[].class, clientData("webauthn.create", creation.getChallenge())),
                    from(byte[].class, attestationObject(authenticatorData(creation.getRp().getId()))),
                    from(String[].class, new String[0]));
            return new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, response.serializeToBytes());
        }
        PublicKeyCredentialRequestOptions request = PublicKeyCredentialRequestOptions.deserializeFromBytes(options);
        if (request.getAllowList() == null || request.getAllowList().isEmpty()) {
            AuthenticatorErrorResponse error = callConstructor(AuthenticatorErrorResponse.class,
                    from(int.class, ErrorCode.NOT_ALLOWED_ERR.getCode()),
                    from(String.class, "No credential of the allow list is held"), from(int.class, 0));
            return new Intent().putExtra(Fido.FIDO2_KEY_ERROR_EXTRA, error.serializeToBytes());
        }
        byte[] clientData = clientData("webauthn.get", request.getChallenge());
        byte[] authenticatorData = authenticatorData(request.getRpId());
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key().getPrivate());
        signature.update(authenticatorData);
        signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        AuthenticatorAssertionResponse response = callConstructor(AuthenticatorAssertionResponse.class,
                from(byte[].class, request.getAllowList().get(0).getId()),
                from(byte[].class, clientData),
                from(byte[].class, authenticatorData),
                from(byte[].class, signature.sign()),
                from(byte[].class, null));
        return new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, response.serializeToBytes());
    }

    /**
     * One EC key pair is made on first use and shared by every credential and every test. A real
     * authenticator makes a key pair for each credential.
     */
    private static synchronized KeyPair key() throws Exception {
        if (key == null) key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        return key;
    }

    private static byte[] clientData(String type, byte[] challenge) throws Exception {
        String challengeB64 = Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // This client data carries only type and challenge, without the origin that a real client
        // adds.
        return new JSONObject().put("type", type).put("challenge", challengeB64).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** SHA-256 of the RP id, flags (user present) and a zero signature counter. */
    private static byte[] authenticatorData(String rpId) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
        data.write(new byte[] {0x01, 0, 0, 0, 0});
        return data.toByteArray();
    }

    /** CBOR map {"fmt": "none", "attStmt": {}, "authData": authenticatorData}. */
    private static byte[] attestationObject(byte[] authenticatorData) throws Exception {
        ByteArrayOutputStream cbor = new ByteArrayOutputStream();
        cbor.write(0xa3);
        for (String text : new String[] {"fmt", "none", "attStmt"}) {
            cbor.write(0x60 + text.length());
            cbor.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        cbor.write(0xa0);
        cbor.write(0x68);
        cbor.write("authData".getBytes(StandardCharsets.US_ASCII));
        cbor.write(0x58);
        cbor.write(authenticatorData.length);
        cbor.write(authenticatorData);
        return cbor.toByteArray();
    }
}
