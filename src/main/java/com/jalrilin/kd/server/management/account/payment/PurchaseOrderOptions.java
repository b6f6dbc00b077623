package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Adds no members, so holders can only pass it along without a cast.
 */
public interface PurchaseOrderOptions
	extends Transferable
{
	// Marker interface for transferability
}
