/*
 * Holds the server endpoints, the relying-party ids and the two result codes given to
 * PasswordlessResponse: 0 for success and -1 for failure.
 */
package com.soldatra.passwordlesssdkclient;

public interface Constants {
    String SERVER_URL = "https://server.example:3115/api/";
    String SOCKET_URL = "https://server.example:3115";
    String RP_ID_OPERATOR = "server.example:3115";
    String RP_ID_CLIENT = "client.example:3119";
    int RESULT_CODE_SUCCESS = 0;
    int RESULT_CODE_FAILED = -1;
}
