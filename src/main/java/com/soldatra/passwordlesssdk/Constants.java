/*
 * Backend endpoints, the relying-party id for FIDO2 options, and the result codes passed to
 * callbacks.
 */
package com.soldatra.passwordlesssdk;

public interface Constants {
    String SERVER_URL = "https://rp.service.example:3115/api/";
    String SOCKET_URL = "https://rp.service.example:3115";
    String RP_ID = "rp.service.example:3115";
    int RESULT_CODE_FAILED = -1;
    int RESULT_CODE_SUCCESS = 0;
}
