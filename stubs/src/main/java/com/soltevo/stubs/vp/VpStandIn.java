// Stand-in for the VASA provider (VP) server: a plain server for the calls the plug-in makes.
package com.soltevo.stubs.vp;

import com.soltevo.vasa.vvol.api0_4.VasaPublicAPI;
import com.soltevo.vasa.vvol.api0_4.VasaPublicApiClient;
import com.soltevo.vasa.vvol.api0_4.beans.exceptions.VPServerException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The VP stand-in: listens on a loopback address, takes one request per connection from
 * {@link VasaPublicApiClient} (login, method name, parameter types, arguments), checks the login and
 * runs the same-named method of {@link VpState}, which keeps everything in memory.
 * <p>
 * Start: {@code java -cp <stubs classes>:<log4j jar> com.soltevo.stubs.vp.VpStandIn [settings.properties]}.
 * Settings (file, overridden by -D system properties of the same names): vp.address (host:port to
 * listen on, default 127.0.0.1:9083; the same value the plug-in's framework settings give as the VP
 * address), vp.username and vp.password (the login the VP accepts), vp.replication.enabled, and the
 * storage and host seeds described in {@link VpState}.
 */
public class VpStandIn {

    private static final Logger logger = Logger.getLogger(VpStandIn.class);

    private final VpState state;
    private final String user;
    private final String password;
    private final Map<String, Method> methods = new HashMap<>();

    public VpStandIn(Properties settings) {
        this.state = new VpState(settings);
        this.user = settings.getProperty("vp.username", "vpadmin");
        this.password = settings.getProperty("vp.password", "");
        for (Method m : VasaPublicAPI.class.getMethods()) {
            methods.put(signature(m.getName(), m.getParameterTypes()), m);
        }
    }

    private static String signature(String name, Class<?>[] types) {
        StringBuilder sb = new StringBuilder(name);
        for (Class<?> t : types) {
            sb.append(',').append(t.getName());
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        Properties settings = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                settings.load(in);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("vp.") || name.startsWith("storage.") || name.startsWith("host.")) {
                settings.setProperty(name, System.getProperty(name));
            }
        }
        String address = settings.getProperty("vp.address", "127.0.0.1:" + VasaPublicApiClient.DEFAULT_PORT).trim();
        int colon = address.lastIndexOf(':');
        InetAddress bind = InetAddress.getByName(colon > 0 ? address.substring(0, colon) : address);
        if (!bind.isLoopbackAddress()) {
            throw new IllegalArgumentException("vp.address must be a loopback address: " + address);
        }
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : VasaPublicApiClient.DEFAULT_PORT;
        VpStandIn server = new VpStandIn(settings);
        try (ServerSocket listener = new ServerSocket(port, 50, bind)) {
            logger.info("VP stand-in listening on " + bind.getHostAddress() + ":" + listener.getLocalPort());
            while (true) {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> server.serve(socket), "vp-request");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            Object[] request = (Object[]) VasaPublicApiClient.read(s.getInputStream());
            Object[] answer;
            try {
                answer = new Object[] { Boolean.TRUE, dispatch(request) };
            } catch (VPServerException e) {
                answer = new Object[] { Boolean.FALSE, e };
            } catch (RuntimeException e) {
                logger.error("VP call failed", e);
                answer = new Object[] { Boolean.FALSE, new VPServerException("VP internal error: " + e) };
            }
            VasaPublicApiClient.write(s.getOutputStream(), answer);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logger.warn("Bad VP request: " + e);
        }
    }

    private Object dispatch(Object[] request) throws VPServerException {
        String name = (String) request[2];
        if (!user.equals(request[0]) || !password.equals(request[1])) {
            logger.info("Refused " + name + ": login failed for user " + request[0]);
            throw new VPServerException(401L, "Authentication failed: invalid VP user name or password");
        }
        String[] typeNames = (String[]) request[3];
        StringBuilder sig = new StringBuilder(name);
        for (String t : typeNames) {
            sig.append(',').append(t);
        }
        Method m = methods.get(sig.toString());
        if (m == null) {
            throw new VPServerException("Unknown VP operation: " + sig);
        }
        logger.debug("VP call " + name);
        try {
            synchronized (state) {
                return m.invoke(state, (Object[]) request[4]);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof VPServerException) {
                throw (VPServerException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new VPServerException("Bad arguments for " + name + ": " + e);
        }
    }
}
