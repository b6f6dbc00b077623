package com.jalrilin.kd.server.management.account.token;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * An empty interface implemented by account authentication tokens.
 */
public interface AccountAuthenticationToken extends Transferable {}
