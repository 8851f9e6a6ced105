/*
 * Public surface of the SDK. Call initialize before login, register or decline, and forward the
 * host activity's onActivityResult so FIDO2 results can complete.
 */
package com.soldatra.passwordlesssdkclient;

import android.content.Intent;

public interface ConnectorInterface {
    void verifyToken(String token, PasswordlessResponse response) throws Exception;
    void initialize(String username, String name, String id, String clientId, PasswordlessResponse response) throws Exception;
    void login(PasswordlessResponse response);
    void register(PasswordlessResponse response);
    void decline(PasswordlessResponse response);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
