package com.soltevo.kamino.server.rmi.domain;

import com.soltevo.kamino.data.Host;
import com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

/**
 * Transforms an API model inventory item (com.soltevo.nvpf.api.model.virtualmachine.cloning.InventoryItem)
 * and its children into the plug-in's com.soltevo.kamino.data.InventoryItem tree. Items of type
 * HOST_SYSTEM become com.soltevo.kamino.data.Host, since the cloning service picks hosts out of
 * the tree by class. The children get their parent link from the tree; the transformed item itself
 * gets none: callers set it from getKParentInventoryItem.
 */
public class InventoryItemToKaminoInventoryItemTransformer implements Transformer {

    private static Logger _logger = Logger.getLogger(InventoryItemToKaminoInventoryItemTransformer.class);

    @Override
    public Object transform(Object input) {
        InventoryItem source = (InventoryItem) input;
        com.soltevo.kamino.data.InventoryItem target;
        // Only host items become Host, so the cloning service can find them by class. Every other
        // type keeps the plain item with its type code.
        if (source.getType() == com.soltevo.kamino.data.InventoryItem.HOST_SYSTEM) {
            Host host = new Host(source.getName(), source.getMor());
            host.setProcessors(source.getProcessors());
            // The text must be a HostVersion constant name, as written by the reverse
            // transformer's name(). Any other text throws IllegalArgumentException, and null stays
            // null.
            host.setVersion(source.getHostVersion() == null ? null : Host.HostVersion.valueOf(source.getHostVersion()));
            if (source.getDatastores() != null) {
                for (com.soltevo.nvpf.api.model.datastore.Datastore ds : source.getDatastores()) {
                    // Each datastore goes through the lenient reverse mapping, so unknown type or
                    // protocol text becomes null there.
                    host.add((com.soltevo.kamino.data.Datastore) new DatastoreToKaminoDatastoreTransformer().transform(ds));
                }
            }
            target = host;
        } else {
            target = new com.soltevo.kamino.data.InventoryItem(source.getName(), source.getMor(), source.getType());
        }
        target.setCreationDate(source.getCreationDate());
        if (source.getChildren() != null) {
            for (InventoryItem child : source.getChildren()) {
                if (child != null) {
                    // add() also links the child back to this item
                    target.add((com.soltevo.kamino.data.InventoryItem) transform(child));
                }
            }
        }
        return target;
    }

    /**
     * The transformed parent of the given item, with its own children and, recursively, its own
     * parent chain, so callers can walk up from the item (resource pool to host or cluster). Null
     * when the item has no parent.
     */
    public com.soltevo.kamino.data.InventoryItem getKParentInventoryItem(InventoryItem item) {
        // The walk stops at the root, whose transformed parent is null.
        if (item == null || item.getParent() == null) {
            return null;
        }
        InventoryItem parent = item.getParent();
        _logger.debug("Transforming parent inventory item " + parent.getName() + " of " + item.getName());
        // Transforming the parent rebuilds its whole subtree. Its children, the item among them,
        // are new copies, not objects the caller already holds.
        com.soltevo.kamino.data.InventoryItem kParent = (com.soltevo.kamino.data.InventoryItem) transform(parent);
        // Recursion goes one level per ancestor, and each ancestor rebuilds its full subtree
        // again.
        kParent.setParent(getKParentInventoryItem(parent));
        return kParent;
    }
}
