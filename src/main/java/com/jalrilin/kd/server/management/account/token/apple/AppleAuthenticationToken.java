package com.jalrilin.kd.server.management.account.token.apple;

import com.jalrilin.kd.server.management.account.token.AccountAuthenticationToken;

/**
 * Apple specific details for logging into the game.
 */
public class AppleAuthenticationToken implements AccountAuthenticationToken {

    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // Token used to verify account.
    private byte[] token;

    // Nonce used in original request.
    private String nonce;

    //----------------//
    //  Constructors  //
    //----------------//

    protected AppleAuthenticationToken() {}

    /**
     * Create token.
     * 
     * @param token Token used to verify account.
     * @param nonce Nonce used in original request.
     */
    public AppleAuthenticationToken(byte[] token, String nonce) {
        // The array is stored by reference, so changing it later alters this token.
        this.token = token;
        // The nonce is kept as given, and nothing here checks it against the token.
        this.nonce = nonce;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return Token used to verify account.
     */
    public byte[] getToken() {
        // Returns the stored array itself, not a copy, so callers must not modify it.
        return token;
    }

    /**
     * @return Nonce used in original request.
     */
    public String getNonce() {
        return nonce;
    }
}
