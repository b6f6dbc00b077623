/*
 * Groups the four client service interfaces into one object that is built once and passed around.
 * Every reference is fixed in the constructor, and the class has only getters, so the same service
 * instances are shared by every holder.
 */
package com.jalrilin.kd.client.service;

public class ClientServices
{
    private AccountService accountService;
    private AssetService assetService;
    private MatchService matchService;
    private AudioService audioService;
    
    
    public ClientServices(AccountService accountService, AssetService assetService, MatchService matchService, AudioService audioService)
    {
        this.accountService = accountService;
        this.assetService = assetService;
        this.matchService = matchService;
        this.audioService = audioService;
    }
    
    public AccountService getAccountService()
    {
        return accountService;
    }
    
    public AssetService getAssetService()
    {
        return assetService;
    }
    
    public MatchService getMatchService()
    {
        return matchService;
    }
    
    public AudioService getAudioService()
    {
        return audioService;
    }
}
