/*
 * Sends token-based login details to the management server and, unlike the linking and
 * registration requests beside it, returns a value: the AccountLogInResult that the account
 * service's loginWithAuthenticationToken produces. The handler makes that one delegating call and
 * adds no checks of its own.
 */
package com.jalrilin.kd.server.management.account.token;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountLogInResult;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * Request class used for logging in with a token.
 */
public class AccountLogInWithTokenRequest extends Request<ManagementClientSession, ManagementServerOperations, AccountLogInResult> {

    private static final long serialVersionUID = 1L;

    private String platform;
    private String platformVariant;
    private String location;
    private String region;
    private AccountAuthenticationToken token;
    /**
     * The game version travels as a double, so a client sends a plain number such as 1.5 rather
     * than a dotted string.
     */
    private double gameVersion;

    protected AccountLogInWithTokenRequest() {
    }

    public AccountLogInWithTokenRequest(String platform, String platformVariant, String location, String region, AccountAuthenticationToken token, double gameVersion) {
        this.platform = platform;
        this.platformVariant = platformVariant;
        this.location = location;
        this.region = region;
        this.token = token;
        this.gameVersion = gameVersion;
    }

    @Override
    protected AccountLogInResult onHandle(ManagementServerOperations context, ManagementClientSession user) throws Throwable {
        // Here the token goes first, ahead of the platform, which differs from the constructor's
        // argument order; keep this order matched to the service method's signature.
        return context.getAccountService().loginWithAuthenticationToken(token, platform, platformVariant, location, region, gameVersion);
    }

}
