/*
 * Carries two platform and token pairs from a client to the management server and, when handled,
 * passes both to the account service's linkWithMultipleTokens in a single call. The new pair goes
 * first and the existing pair second, in the same order as that call's arguments. The handler does
 * not read the client session and sends no data back.
 */
package com.jalrilin.kd.server.management.account.token;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * Request class used for linking several tokens.
 */
public class AccountLinkWithMultipleTokensRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

    private static final long serialVersionUID = 1L;

    private String platform;
    private AccountAuthenticationToken token;

    private String existingPlatform;
    private AccountAuthenticationToken existingToken;

    /**
     * Leaves all four fields null; only the public constructor below sets them.
     */
    protected AccountLinkWithMultipleTokensRequest() {
    }

    public AccountLinkWithMultipleTokensRequest(String platform, AccountAuthenticationToken token, String existingPlatform, AccountAuthenticationToken existingToken) {
        this.platform = platform;
        this.token = token;
        this.existingPlatform = existingPlatform;
        this.existingToken = existingToken;
    }

    @Override
    protected TransferableVoid onHandle(ManagementServerOperations context, ManagementClientSession user) throws Throwable {

        context.getAccountService().linkWithMultipleTokens(platform, token, existingPlatform, existingToken);

        // null is the result because the response type, TransferableVoid, carries no data.
        return null;
    }
}
