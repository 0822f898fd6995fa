// Stand-in for the hosting framework's RMI wiring: server sockets of the plug-in's RMI service
// listen on loopback only.
package com.soltevo.stubs.framework;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

public class LoopbackSocketFactory implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LoopbackSocketFactory;
    }

    @Override
    public int hashCode() {
        return LoopbackSocketFactory.class.hashCode();
    }
}
