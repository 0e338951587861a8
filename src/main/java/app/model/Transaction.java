/*
 * Setter-only holder of a transaction's invoice, STAN and timeout; timeout defaults to 0, strings
 * to null.
 */
package app.model;

public class Transaction {

    private String invoice;
    private String stan;
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

}
