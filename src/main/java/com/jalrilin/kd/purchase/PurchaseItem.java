/*
 * Marker type for purchasable items; it adds nothing beyond Transferable.
 */
package com.jalrilin.kd.purchase;

import com.jalrilin.infinity.transfer.Transferable;

public interface PurchaseItem extends Transferable {

}
