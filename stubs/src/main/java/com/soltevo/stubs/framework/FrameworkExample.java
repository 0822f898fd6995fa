// Stand-in for the hosting framework's side of the plug-in: it logs in to the vCenter, looks the
// plug-in's service up over RMI (as KaminoApiService) and calls it, the way the framework does.
package com.soltevo.stubs.framework;

import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.rmi.registry.LocateRegistry;

public class FrameworkExample {

    /** The plug-in's service, exported by its Spring context on the given loopback port. */
    public static KaminoApiService lookup(int port) throws Exception {
        return (KaminoApiService) LocateRegistry.getRegistry("127.0.0.1", port).lookup("KaminoApiService");
    }

    /** A framework session: the vCenter login's session id, the service URL and the selected object. */
    public static NvpfVSphereSession session(String serviceUrl, String user, String password, String moref) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL(serviceUrl), user, password, false);
        String cookie = si.getServerConnection().getSessionStr();
        NvpfVSphereSession session = new NvpfVSphereSession();
        session.setServiceURL(serviceUrl);
        session.setSessionID(cookie.substring(cookie.indexOf('"') + 1, cookie.lastIndexOf('"')));
        session.setMoref(moref);
        return session;
    }

    /** usage: FrameworkExample rmiPort vcServiceUrl user password controllerId */
    public static void main(String[] args) throws Exception {
        KaminoApiService service = lookup(Integer.parseInt(args[0]));
        NvpfVSphereSession session = session(args[1], args[2], args[3], null);
        System.out.println("Connection brokers: " + service.getConnectionBrokers().size());
        System.out.println("Capacity of " + args[4] + ": " + service.getStroageCapacityDetail(args[4], session));
    }
}
