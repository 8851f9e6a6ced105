/*
 * Public API of the SDK: initialize before login, register or decline, and forward activity
 * results. Outcomes arrive through the PasswordlessResponse given, while verifyToken and
 * initialize throw on missing arguments.
 */
package com.soldatra.passwordlesssdk;

import android.content.Intent;

public interface ConnectorInterface {
    void verifyToken(String token,PasswordlessResponse passwordlessResponse) throws Exception;
    void initialize(String username,String name,String id,PasswordlessResponse passwordlessResponse) throws Exception;
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void login(PasswordlessResponse passwordlessResponse);
    void register(PasswordlessResponse passwordlessResponse);
    void decline(PasswordlessResponse passwordlessResponse);
}
