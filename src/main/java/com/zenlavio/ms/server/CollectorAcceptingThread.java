/*
 * Accepts collector connections on a server socket, one Collector thread each, until the socket
 * closes.
 */
package com.zenlavio.ms.server;

import java.net.ServerSocket;

public class CollectorAcceptingThread extends Thread {

    private final ServerSocket serverSocket;

    public CollectorAcceptingThread(ServerSocket serverSocket) {
        super("Accepting");
        this.serverSocket = serverSocket;
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                // An accept or setup failure is logged, and the loop keeps accepting.
                new Collector(serverSocket.accept()).start();
            } catch (Exception e) {
                Globals.Log.error("Error accepting Collector connection: " + e, e);
            }
        }
    }


}
