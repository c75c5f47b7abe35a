package com.prisavo.wae.utils.Market;

/**
 * Use this interface to start {@see TerminalService}.
 */
public interface ITerminalManager {

    /**
     * Starts the terminal service with the given account, cookie, terminal id and expiry time.
     */
    public void beginService(String accountId, String xtnCookie, String terminalId, long expireTime);

    public void stopService();

}
