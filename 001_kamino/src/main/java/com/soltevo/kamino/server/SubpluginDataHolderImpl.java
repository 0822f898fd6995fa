/*
 * Renders the discovered provisioning controllers as an HTML table for supportability output.
 * getSupportabilityInformation gets the map from the ControllerManagerInstance singleton. It
 * writes one row per top-level controller, followed by one row for each virtual controller under
 * it. getControllerType picks the type label for each row.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.data.ProvisioningController;
import com.soltevo.nvpf.api.model.storagesystem.ControllerTypeEnum;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.vscv.storagesystem.SubpluginDataHolder;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SubpluginDataHolderImpl implements SubpluginDataHolder {

    private ControllerManagerInstance cmi;

    @Override
    public String getSupportabilityInformation() {
        cmi = ControllerManagerInstance.getInstance();
        Map<String, ProvisioningController> provisioningControllers = cmi.getDiscoveredControllers();

        StringBuffer sb = new StringBuffer();
        sb.append("<h3>Provisioning Controller Information</h3>");
        sb.append("<BR><TABLE border=1><TR><TH>Controller Key</TH><TH>Controller Type</TH><TH>Controller</TH><TH>Owning Cluster</TH><TH>Usable Aggregates</TH><TH>Usable Volumes</TH></TR>");
                // With no discovered controllers, the result is just the header row in an
                // otherwise empty table.
                if (!provisioningControllers.isEmpty()) {
                for (Map.Entry<String, ProvisioningController> entry : provisioningControllers.entrySet()) {
                    ProvisioningController controller = entry.getValue();
                    // Top-level row: the owning cluster and volumes cells are left blank. The
                    // aggregates cell gets a list only when the controller has usable aggregate
                    // names.
                    sb.append("<TR><TD>").append(entry.getKey()).append("</TD><TD>").append(getControllerType(controller).toString()).append("</TD><TD>").append(controller.getName()).append("</TD><TD>&nbsp;</TD><TD>");
                    if (!controller.getUsableAggregateNames().isEmpty()) {
                        sb.append("<UL>");
                        for (String aggr : controller.getUsableAggregateNames()) {
                            sb.append("<LI>").append(aggr).append("</LI>");
                        }
                        sb.append("</UL>");                        
                    }
                    sb.append("</TD><TD>&nbsp;</TD></TR>");                    
                    
                    Map<String, ProvisioningController> vControllers = controller.getVControllers();
                    if ( !vControllers.isEmpty() )
                    {
                        for (Map.Entry<String, ProvisioningController> vsEntry : vControllers.entrySet()) {
                            ProvisioningController vs = vsEntry.getValue();
                            // Nested row: the owning cluster is the parent controller's name, the
                            // aggregates cell is left blank, and the volumes cell lists usable
                            // volume names. Each row has the same six cells as the header.
                            sb.append("<TR><TD>").append(vsEntry.getKey()).append("</TD><TD>").append(getControllerType(vs)).append("</TD><TD>").append(vs.getName()).append("</TD><TD>").append(vs.getParentController().getName()).append("</TD><TD>&nbsp;</TD><TD>");
                            if ( !vs.getUsableVolumes().isEmpty() ) {
                               sb.append("<UL>");
                               for (NtapVolume vol : vs.getUsableVolumes().values()) {
                                   sb.append("<LI>").append(vol.getName()).append("</LI>");
                               }
                               sb.append("</UL>"); 
                            }
                            sb.append("</TD></TR>");
                        }
                    }
                }
            }
        sb.append("</TABLE>");

        return sb.toString();
    }

    /**
     * The first matching check wins, so the order matters: a controller that is both a
     * direct-connect vServer and a data vServer is labelled DIRECT_VSERVER. Only the three vServer
     * checks give a specific type. vFilers, direct-connect vFilers, filers and anything unmatched
     * map to UNKNOWN.
     */
    private ControllerTypeEnum getControllerType(ProvisioningController provController) {
        if (provController.isVFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        }
        if (provController.isDirectConnectVFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        }
        if (provController.isDirectConnectVServer()) {
            return ControllerTypeEnum.DIRECT_VSERVER;
        }
        if (provController.isDataVServer()) {
            return ControllerTypeEnum.VSERVER;
        }
        if (provController.isAdminVServer()) {
            return ControllerTypeEnum.CLUSTER;
        }
        if (provController.isFiler()) {
            return ControllerTypeEnum.UNKNOWN;
        }
        return ControllerTypeEnum.UNKNOWN;
    }
}
