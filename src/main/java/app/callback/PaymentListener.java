package app.callback;

import app.model.Credential;
import app.model.TerminalSettings;
import app.model.Transaction;

/**
 * Receives progress of a payment flow as status, warning and error messages, the timeout and
 * cancel outcomes, and model objects once they are available. onTransactionReady delivers rc and
 * ictData as plain strings alongside the Transaction.
 */
public interface PaymentListener {
    /**
     * Called to report a status message.
     *
     * @param message status message
     */
    void onStatus(String message);

    /**
     * Called to report a warning message.
     *
     * @param message warning message
     */
    void onWarning(String message);

    /**
     * Called when an error occurs.
     *
     * @param message error description
     */
    void onError(String message);

    /**
     * Called when a timeout occurs.
     */
    void onTimeout();

    /**
     * Called when the operation is cancelled.
     */
    void onCancelled();

    /**
     * Called when the card is read.
     *
     * @param track2utrack2u track 2 data
     * @param pan primary account number
     */
    void onCardRead(String track2utrack2u, String pan);

    /**
     * Called with a saved transaction.
     */
    void onTransactionSaved(Transaction transaction);

    /**
     * Called with a transaction and its response data.
     */
    void onTransactionReady(Transaction transaction, String ictData, String rc);

    /**
     * Called when terminal settings have been sent.
     */
    void onSettingsSent(TerminalSettings terminalSettings);

    /**
     * Called when the credential has been validated.
     */
    void onCredentialValidated(Credential credential);

    /**
     * Called when the terminal is configured.
     */
    void onTerminalConfigured(TerminalSettings settings);

}
