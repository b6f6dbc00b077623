/*
 * Marks a type as serializable both by standard Java serialization and by GWT RPC.
 */
package com.jalrilin.infinity.transfer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public interface Transferable extends Serializable, IsSerializable
{
}

// End of File
