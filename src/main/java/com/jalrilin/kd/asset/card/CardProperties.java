package com.jalrilin.kd.asset.card;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Represents the data specific to the different card types.
 */
public interface CardProperties extends Transferable
{
}
