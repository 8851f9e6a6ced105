/*
 * Stand-in for what Google Play services does behind the real FIDO2 client library, which isn't
 * here: a Robolectric shadow of Fido2ApiClient (in force through robolectric.properties) whose two
 * calls hand back a finished Task with a PendingIntent for AuthenticatorActivity, the options in it.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Fido2ApiClient.class)
public class ShadowFido2ApiClient {
    @Implementation
    protected Task<PendingIntent> getRegisterPendingIntent(PublicKeyCredentialCreationOptions options) {
        return prompt(AuthenticatorActivity.REGISTER, options.serializeToBytes());
    }

    @Implementation
    protected Task<PendingIntent> getSignPendingIntent(PublicKeyCredentialRequestOptions options) {
        return prompt(AuthenticatorActivity.SIGN, options.serializeToBytes());
    }

    private static Task<PendingIntent> prompt(String action, byte[] options) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setClass(context, AuthenticatorActivity.class)
                .putExtra(AuthenticatorActivity.OPTIONS, options);
        return Tasks.forResult(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
