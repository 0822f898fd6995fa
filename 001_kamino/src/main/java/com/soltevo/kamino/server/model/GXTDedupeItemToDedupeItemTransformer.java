/*
 * Converts a DedupeItem into the storage-system model's DedupeItem, copying its figures and
 * rebuilding its tree of children recursively.
 */
package com.soltevo.kamino.server.model;

import com.soltevo.kamino.data.DedupeItem;

import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

public class GXTDedupeItemToDedupeItemTransformer implements Transformer {
	private static Logger _logger = Logger.getLogger(GXTDedupeItemToDedupeItemTransformer.class);

	@Override
	public Object transform(Object o) {
		_logger.debug("Entered into transformer to transform DedupeItem in Model dedupe item for " + o);
		// Any other input type fails here with a ClassCastException; a null input passes the cast
		// and yields an empty model item from convertDedupeItem.
		DedupeItem dedupeItem = (DedupeItem) o;
		com.soltevo.nvpf.api.model.storagesystem.DedupeItem modelDedupeItem = convertDedupeItem(dedupeItem);
		return modelDedupeItem;
	}

	private com.soltevo.nvpf.api.model.storagesystem.DedupeItem convertDedupeItem(DedupeItem dedupeItem) {
		com.soltevo.nvpf.api.model.storagesystem.DedupeItem modelDedupeItem =
				new com.soltevo.nvpf.api.model.storagesystem.DedupeItem();

		if (dedupeItem == null) {
			return new com.soltevo.nvpf.api.model.storagesystem.DedupeItem();
		}
		_logger.debug("Started converting object ");
		// The model id is the source item's name, so items with equal names get equal ids.
		modelDedupeItem.setId(dedupeItem.getName());
		modelDedupeItem.setPercentSaved(dedupeItem.getPercentSaved());
		modelDedupeItem.setSaved(dedupeItem.getSaved());
		modelDedupeItem.setAvailable(dedupeItem.getAvailable());
		modelDedupeItem.setName(dedupeItem.getName());
		modelDedupeItem.setType(dedupeItem.getType());
		modelDedupeItem.setTotal(dedupeItem.getTotal());
		modelDedupeItem.setUsed(dedupeItem.getUsed());

		if (dedupeItem.getChildren() == null) {
			return modelDedupeItem;
		}

		// Children are converted depth first and added in iteration order; a null child becomes an
		// empty model item rather than being skipped.
		for (DedupeItem dt : dedupeItem.getChildren()) {
			modelDedupeItem.add(convertDedupeItem(dt));
		}

		return modelDedupeItem;

	}
}
