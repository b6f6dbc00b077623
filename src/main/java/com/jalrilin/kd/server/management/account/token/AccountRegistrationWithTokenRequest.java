/*
 * Registers a new account from a platform token by handing the platform, token, alias, language
 * and location to the account service's registerWithAuthenticationToken. The handler does not read
 * the session and returns nothing to the caller.
 */
package com.jalrilin.kd.server.management.account.token;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * Unlike the login request, this one carries no region, platform variant or game version.
 */
public class AccountRegistrationWithTokenRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

    private static final long serialVersionUID = 1L;

    private String platform;
    private AccountAuthenticationToken token;
    private String alias;
    private String language;
    private String location;

    protected AccountRegistrationWithTokenRequest() {
    }

    public AccountRegistrationWithTokenRequest(String platform, AccountAuthenticationToken token, String alias, String language, String location) {
        this.platform = platform;
        this.token = token;
        this.alias = alias;
        this.language = language;
        this.location = location;
    }

    @Override
    protected TransferableVoid onHandle(ManagementServerOperations context, ManagementClientSession user) throws Throwable {

        context.getAccountService().registerWithAuthenticationToken(platform, token, alias, language, location);

        // null is the only possible value for the TransferableVoid result here.
        return null;
    }
}
