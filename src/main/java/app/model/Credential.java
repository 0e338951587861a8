/*
 * Plain mutable holder for five credential strings with no checks of its own; CredentialValidator
 * rejects any field that is null or empty, and signs them joined by colons in the order mid, tid,
 * atd, access card, access card code.
 */
package app.model;

public class Credential {
    private String accessCard;
    private String accessCardCode;
    private String tid;
    private String mid;
    /**
     * All fields stay null until their setter runs.
     */
    private String atd;

    public String getAccessCard() {
        return accessCard;
    }

    public String getAccessCardCode() {
        return accessCardCode;
    }

    public String getAtd() {
        return atd;
    }

    public String getMid() {
        return mid;
    }

    public String getTid() {
        return tid;
    }

    public void setAccessCard(String accessCard) {
        this.accessCard = accessCard;
    }

    public void setAccessCardCode(String accessCardCode) {
        this.accessCardCode = accessCardCode;
    }

    public void setAtd(String atd) {
        this.atd = atd;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
