/*
 * Rebuilds a plug-in inventory tree as API items by recursion. Each call copies one item and adds
 * host details when the item is a Host. It then transforms every non-null child by calling itself
 * and links that child to the new parent. InventoryItemToKaminoInventoryItemTransformer turns
 * HOST_SYSTEM items back into Host.
 */
package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.InventoryItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;

/**
 * Transforms the plug-in's com.soltevo.kamino.data.InventoryItem tree into the API model
 * com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem tree: name, managed object
 * reference, type code and creation date of every item, children in order, each child linked back
 * to its parent. The result's own parent is left unset.
 */
public class KaminoInventoryItemToInventoryItemTransformer implements Transformer {

    @Override
    public Object transform(Object input) {
        InventoryItem source = (InventoryItem) input;
        com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem target = new com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem();
        target.setName(source.getName());
        target.setMor(source.getMOR());
        target.setType(source.getType());
        target.setCreationDate(source.getCreationDate());
        // Host details are only filled for Host instances. The version travels as its enum name,
        // which the reverse parses with valueOf. Datastores go through
        // KaminoDatastoreToDatastoreTransformer. getDatastores is iterated without a null check,
        // so a Host must supply a list.
        if (source instanceof com.soltevo.kamino.data.Host) {
            com.soltevo.kamino.data.Host host = (com.soltevo.kamino.data.Host) source;
            target.setProcessors(host.getProcessors());
            target.setHostVersion(host.getVersion() == null ? null : host.getVersion().name());
            List<com.soltevo.nvpf.api.model.datastore.Datastore> datastores = new ArrayList<com.soltevo.nvpf.api.model.datastore.Datastore>();
            for (com.soltevo.kamino.data.Datastore ds : host.getDatastores()) {
                datastores.add((com.soltevo.nvpf.api.model.datastore.Datastore) new KaminoDatastoreToDatastoreTransformer().transform(ds));
            }
            target.setDatastores(datastores);
        }

        // The children list is always set, and it is empty rather than null for a leaf.
        List<com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem> children = new ArrayList<com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem>();
        if (source.getChildren() != null) {
            for (InventoryItem child : source.getChildren()) {
                // Null children are dropped, so [a, null, b] yields [a', b'] and the result can be
                // shorter than the source.
                if (child != null) {
                    com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem targetChild = (com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem) transform(child);
                    // Only children get a parent link here; recursion depth follows the tree's
                    // depth.
                    targetChild.setParent(target);
                    children.add(targetChild);
                }
            }
        }
        target.setChildren(children);
        return target;
    }
}
