/*
 * Carries a platform name, an authentication token, an account id and a linking code to the
 * management server, where onHandle hands all four unchanged to the account service's
 * linkWithAuthenticationToken. The handler does not consult the client session, so the target
 * account comes only from the fields sent with the request.
 */
package com.jalrilin.kd.server.management.account.token;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * Request class used for linking a token to an account.
 */
public class AccountLinkWithTokenRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

    private static final long serialVersionUID = 1L;

    private String platform;
    private AccountAuthenticationToken token;
    private String accountId;
    private String linkingCode;

    protected AccountLinkWithTokenRequest() {
    }

    public AccountLinkWithTokenRequest(String platform, AccountAuthenticationToken token, String accountId, String linkingCode) {
        this.platform = platform;
        this.token = token;
        this.accountId = accountId;
        this.linkingCode = linkingCode;
    }

    @Override
    protected TransferableVoid onHandle(ManagementServerOperations context, ManagementClientSession user) throws Throwable {

        context.getAccountService().linkWithAuthenticationToken(platform, token, accountId, linkingCode);

        // No data goes back to the client, so null fills the TransferableVoid result.
        return null;
    }
}
