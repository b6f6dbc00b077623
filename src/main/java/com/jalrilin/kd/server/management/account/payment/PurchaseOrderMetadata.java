package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Declares nothing beyond Transferable. Readers need the concrete type to get any data.
 */
public interface PurchaseOrderMetadata
	extends Transferable
{
	// Marker interface for transferability
}
