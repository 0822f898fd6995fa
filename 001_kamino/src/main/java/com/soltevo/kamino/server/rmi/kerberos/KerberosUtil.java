/*
 * Helpers for Kerberos-aware provisioning. They filter storage controllers down to clusters and
 * SVMs that report Kerberos interfaces, list the qualified hosts under a vSphere managed entity,
 * and collect the IP addresses of Kerberos-enabled interfaces. The controller filter and the
 * address lookup both call KerberosOntapHelper.getKerberosInterfaces and read the same records:
 * the first keys on SVM UUID, the second on interface address. Host listing maps each host to
 * EsxHost with a shared Dozer mapper.
 */
package com.soltevo.kamino.server.rmi.kerberos;

import com.soltevo.kamino.data.Host;
import com.soltevo.kamino.server.duplicator.EsxHostTaskManager;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.kamino.server.rmi.kerberos.objects.KerberosInterfaceRecord;
import com.soltevo.kamino.server.rmi.kerberos.objects.OntapKerberosInterface;
import com.soltevo.nvpf.api.model.ApiException;
import com.soltevo.nvpf.api.model.datastore.provisioning.ProvisioningTargetController;
import com.soltevo.nvpf.api.model.host.EsxHost;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.dozer.DozerBeanMapperSingletonWrapper;
import org.dozer.Mapper;

/**
 * <code>KerberosUtil</code> class provides helper methods for the kerberos
 * rest api.
 *
 */
public class KerberosUtil {
    static Logger logger = Logger.getLogger(KerberosUtil.class);

    /**
     * The Dozer singleton is shared by all calls, and only getKerberosEnabledHosts uses it.
     */
    private static Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

    /**
     * getProvisionableControllersForKerberos - gets controllers list along with
     * SVMs that has kerberos enabled
     *
     * @param provisioningContorollers
     * @param kerberosAuthType
     * @return controllers with kerberos enabled SVMs
     * @throws ApiException
     */
    public static List<ProvisioningTargetController> getProvisionableControllersForKerberos(
            List<ProvisioningTargetController> provisioningContorollers, String kerberosAuthType)
            throws ApiException {

        logger.info("KerberosUtil : getProvisionableControllersForKerberos started");

        try {

            // An explicit iterator is used because clusters are removed during the loop; calling
            // remove on the list itself here would throw ConcurrentModificationException. The
            // caller's list is changed in place and then returned, so it must support removal.
            Iterator<ProvisioningTargetController> iterator = provisioningContorollers.iterator();

            while (iterator.hasNext()) {

                ProvisioningTargetController controller = iterator.next();
                // Null entries and non-cluster controllers are kept untouched. A null controller
                // type throws here, outside the inner try, so the whole call ends in ApiException.
                if (controller != null && controller.getControllerType().equals(ControllerTypeEnum.CLUSTER)) {

                    try {
                        OntapKerberosInterface kerberosInterfaces = KerberosOntapHelper
                                .getKerberosInterfaces(controller);
                        // toString runs before the null check below, so a null reply throws here
                        // and is handled by the catch that drops the cluster.
                        logger.debug("Kerberos enabled svms for cluster-" + controller.getIpAddress() + " "
                                + kerberosInterfaces.toString());

                        // A cluster is kept only if its reply reports a positive record count and
                        // a non-null record list; a count of zero or null removes it.
                        if (kerberosInterfaces != null && kerberosInterfaces.getNumRecords() != null
                                && kerberosInterfaces.getNumRecords().intValue() > 0
                                && kerberosInterfaces.getRecords() != null) {

                            List<KerberosInterfaceRecord> krbInterfaceRecords = kerberosInterfaces.getRecords();
                            // create a set which holds kerberos enabled svms
                            Stream<String> svmStream = krbInterfaceRecords.stream()
                                    .map(rc -> rc.getSvmDetails().getUuid());
                            Set<String> svms = svmStream.collect(Collectors.toSet());

                            if (svms.size() > 0) {
                                // set controller object with kerberos enabled svms
                                Set<ProvisioningTargetController> krbSupportedSvms = controller.getChildren().stream()
                                        .filter(svm -> svms.contains(svm.getId())).collect(Collectors.toSet());
                                controller.setChildren(krbSupportedSvms);

                            } else {// if no svm are kerberos enabled, remove cluster from the list
                                iterator.remove();
                            }

                        } else {// if no svm are kerberos enabled, remove cluster from the list
                            iterator.remove();
                        }

                    } catch (Exception e) {
                        // Any failure for one cluster, whether from HTTP, parsing or missing
                        // details, is logged and drops only that cluster, so one unreachable
                        // cluster does not fail the whole call.
                        logger.error("Failed to get kerberos enabled svms for" + controller.getIpAddress() + " "
                                + e.getLocalizedMessage());
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            // Only errors outside the per-cluster try, such as a null list or a null controller
            // type, reach this catch.
            throw new ApiException("Error while fetching the Kerberos Interface " + e.getLocalizedMessage());
        }

        // This count includes the non-cluster controllers and null entries that were kept.
        logger.debug("Kerberos enabled storage system - " + provisioningContorollers.size());
        return provisioningContorollers;
    }

    /**
     * getKerberosEnabledHosts - gets kerberos enabled hosts
     *
     * @param destinationMoref
     * @param protocol
     * @param kerberosAuthType
     * @param vcConnection
     * @return
     * @throws ApiException
     */
    public static List<EsxHost> getKerberosEnabledHosts(String destinationMoref, String protocol,
            String kerberosAuthType, VcConnectionManager vcConnection) throws ApiException {

        logger.debug("KerberosUtils : getKerberosEnabledHosts");
        List<EsxHost> esxHostsList = new ArrayList<>();

        // The service instance and entity lookups run outside the try, so their exceptions pass
        // through without conversion.
        ServiceInstance serviceInst = vcConnection.getServiceInstance();
        ManagedEntity me = VcInventory.getMe(serviceInst, destinationMoref);

        try {
            // qualified hosts under the destination managed entity
            List<Host> qualifiedHosts = EsxHostTaskManager.getQualifiedHosts(serviceInst, me, null, null, null,
                    true);
            logger.debug("No. of qualified host " + qualifiedHosts.size() + " qualifiedHosts - " + qualifiedHosts);

            if (!qualifiedHosts.isEmpty()) {
                for (Host host : qualifiedHosts) {
                    // Dozer builds a new EsxHost from each Host by matching fields, keeping the
                    // order; when there are no qualified hosts, an empty list is returned.
                    EsxHost mappedHost = mapper.map(host, EsxHost.class);
                    esxHostsList.add(mappedHost);
                }

            }
        } catch (InvalidProperty e) {
            // Each of the three vSphere fault types becomes ApiException carrying only its
            // message.
            throw new ApiException(e.getLocalizedMessage());
        } catch (RuntimeFault e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (RemoteException e) {
            throw new ApiException(e.getLocalizedMessage());
        }

        return esxHostsList;
    }

    /**
     * getKerberosEnabledLifs - get kerberos enabled Lifs from ontap
     *
     * @param controller(ontap)
     * @return kerberos-enabled LIFs
     * @throws ApiException
     */
    public static Set<String> getKerberosEnabledLifs(ProvisioningTargetController controller) throws ApiException {
        // Starting with an empty set means a reply with no usable records returns an empty set,
        // not null.
        Set<String> kerberosEnabledLifs = new HashSet<>();
        logger.info("KerberosUtil : getKerberosEnabledLifs started");

        try {

            // Unlike the controller filter, a failure here is not swallowed: it is logged and
            // rethrown as ApiException naming the controller's address.
            OntapKerberosInterface kerberosInterfaces = KerberosOntapHelper.getKerberosInterfaces(controller);
            logger.debug("Kerberos enabled details cluster-" + controller.getIpAddress() + " "
                    + kerberosInterfaces.toString());

            if (kerberosInterfaces != null && kerberosInterfaces.getNumRecords() != null
                    && kerberosInterfaces.getNumRecords().intValue() > 0 && kerberosInterfaces.getRecords() != null) {
                List<KerberosInterfaceRecord> krbInterfaceRecords = kerberosInterfaces.getRecords();
                // create a set which holds kerberos enabled Lifs
                Stream<String> ipAddressStream = krbInterfaceRecords.stream()
                        .map(rc -> rc.getInterfaceDetails().getIp().getAddress());
                kerberosEnabledLifs = ipAddressStream.collect(Collectors.toSet());
            }
        } catch (Exception e) {
            String msg = "Failed to get kerberos enabled Lifs for " + controller.getIpAddress() + " "
                    + e.getLocalizedMessage();
            logger.error(msg);
            throw new ApiException(msg);
        }
        // A size of zero covers both no records and a record count that was not positive.
        logger.debug("Kerberos enabled Lifs -" + kerberosEnabledLifs.size() + " storage system - "
                + controller.getIpAddress());
        return kerberosEnabledLifs;
    }

}
