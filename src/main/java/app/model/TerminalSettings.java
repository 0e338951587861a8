/*
 * Holder of connection and terminal identity values (host, port, retry count, merchant and
 * terminal IDs) with setters only; unset ints stay 0 and strings null.
 */
package app.model;

public class TerminalSettings {

    private String host;
    private int port;
    private int retries;
    private String merchantId;
    private String terminalId;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
