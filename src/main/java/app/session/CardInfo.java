/*
 * Plain mutable holder for one card's number, holder, balance, transaction count and result code
 * and message; enabled starts false.
 */
package app.session;

public class CardInfo {
    public boolean enabled = false;
    public String cardNumber;
    public String cardHolder;
    public int balance;
    public int transactionCount;
    public int errorCode;
    public String message;

    public boolean isEnabled(){
        return enabled;
    }
}
