// Stand-in for the VASA provider client library's VasaPublicApiClient: called members only.
package com.soltevo.vasa.vvol.api0_4;

import com.soltevo.vasa.vvol.api0_4.beans.VPCredential;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of a VASA provider (VP). The address is "host[:port]" (default port 9083); the host must be
 * a loopback address. Each call of the API it hands out is one request on a new connection: the VP
 * login, the method name, its parameter types and its (serializable) arguments go out as one object
 * stream, and the result or the VP's exception comes back. The VP checks the login on every call.
 */
public class VasaPublicApiClient {

    public static final int DEFAULT_PORT = 9083;

    /** Classes a request or an answer may carry (a query given as Object may be a framework bean). */
    public static final String WIRE_FILTER = "java.lang.*;java.util.*;java.math.*;com.soltevo.vasa.**;com.soltevo.nvpf.api.**;!*";

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public VasaPublicApiClient(String address, String user, String password) {
        String a = address == null ? "" : address.trim();
        int colon = a.lastIndexOf(':');
        if (colon > 0 && a.indexOf(':') == colon) {
            this.host = a.substring(0, colon);
            this.port = Integer.parseInt(a.substring(colon + 1).trim());
        } else {
            this.host = a;
            this.port = DEFAULT_PORT;
        }
        this.user = user;
        this.password = password;
    }

    /** A credential naming the calling client; the filer fields are filled in by callers that need them. */
    public VPCredential getCredential(String clientName) {
        VPCredential credential = new VPCredential();
        credential.setClientName(clientName);
        return credential;
    }

    public VasaPublicAPI getVasaPublicAPI() {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "toString": return "VasaPublicAPI@" + host + ":" + port;
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return proxy == args[0];
                }
            }
            return call(method, args == null ? new Object[0] : args);
        };
        return (VasaPublicAPI) Proxy.newProxyInstance(VasaPublicAPI.class.getClassLoader(),
                new Class<?>[] { VasaPublicAPI.class }, handler);
    }

    private Object call(Method method, Object[] args) throws Throwable {
        Class<?>[] types = method.getParameterTypes();
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getName();
        }
        Object[] answer;
        try {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress()) {
                throw new VPServerException("Could not send Message: VP address " + host + " is not a loopback address");
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 10000);
                socket.setSoTimeout(600000);
                write(socket.getOutputStream(), new Object[] { user, password, method.getName(), typeNames, args });
                answer = (Object[]) read(socket.getInputStream());
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new VPServerException("Could not send Message to VP at " + host + ":" + port + ": " + e);
        }
        if (Boolean.TRUE.equals(answer[0])) {
            return answer[1];
        }
        Throwable t = (Throwable) answer[1];
        throw (t instanceof VPServerException) ? t : new VPServerException(String.valueOf(t));
    }

    /** Reads one object with the wire filter applied. */
    public static Object read(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(WIRE_FILTER));
        return ois.readObject();
    }

    /** Writes one object (the stand-in server answers through this too). */
    public static void write(OutputStream out, Object o) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(o);
        oos.flush();
    }
}
