// Stand-in for the hosting framework's side of the plug-in: it logs in to the vCenter, looks the
// plug-in's service up over RMI (as KaminoApiService) and calls it, the way the framework does.
package com.soltevo.stubs.framework;

import com.soltevo.nvpf.api.model.KaminoApiService;
import com.soltevo.nvpf.api.model.NvpfVSphereSession;
import com.soltevo.nvpf.api.model.storagesystem.DedupeItem;
import com.vmware.vim25.mo.ServiceInstance;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

import java.net.URL;

public class FrameworkExample {

    /** The plug-in's service, exported by its Spring context on the given loopback port. */
    public static KaminoApiService lookup(int port) throws Exception {
        RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
        proxy.setServiceUrl("rmi://127.0.0.1:" + port + "/KaminoApiService");
        proxy.setServiceInterface(KaminoApiService.class);
        proxy.afterPropertiesSet();
        return (KaminoApiService) proxy.getObject();
    }

    /** A framework session: the vCenter login's session id, the service URL and the selected object. */
    public static NvpfVSphereSession session(String serviceUrl, String user, String password, String moref) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL(serviceUrl), user, password, false);
        String cookie = si.getServerConnection().getSessionStr();
        NvpfVSphereSession session = new NvpfVSphereSession();
        session.setServiceURL(serviceUrl);
        session.setSessionID(cookie.replaceAll("^[^=]*=\"?([^\";]*).*$", "$1"));
        session.setMoref(moref);
        return session;
    }

    /** usage: FrameworkExample rmiPort vcServiceUrl user password controllerId */
    public static void main(String[] args) throws Exception {
        KaminoApiService service = lookup(Integer.parseInt(args[0]));
        NvpfVSphereSession session = session(args[1], args[2], args[3], null);
        System.out.println("Connection brokers: " + service.getConnectionBrokers().size());
        print(service.getStroageCapacityDetail(args[4], session), "");
    }

    private static void print(DedupeItem item, String indent) {
        System.out.println(indent + item.getName() + ": " + item.getUsed() + " of " + item.getTotal() + " used");
        if (item.getChildren() != null) {
            for (DedupeItem child : item.getChildren()) {
                print(child, indent + "  ");
            }
        }
    }
}
