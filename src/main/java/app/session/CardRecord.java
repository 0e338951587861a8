/*
 * Pairs a CardInfo with a StringPair of details; both fields start null.
 */
package app.session;

public class CardRecord {
    public CardInfo card;
    public StringPair details;
}
