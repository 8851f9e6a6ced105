package com.soldatra.passwordlesssdkclient;

import io.socket.client.IO;

/**
 * TLS for the socket to SOCKET_URL, with the platform's default trust, as Volley's requests use.
 */
class SocketSSL {
    static void set(IO.Options opts) {
        opts.secure = true;
    }
}
