/*
 * Holds one card history record: an id plus either a list of Transaction entries or an error text,
 * with the valid flag choosing which one is meaningful. Entries come from raw card bytes split
 * into 16-byte records, from an array directly, or from a Parcel. A record can be written out as
 * an XML element or as a Parcel, and createFromParcel reads the fields back in the same order
 * writeToParcel wrote them.
 */
package app.history;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import prepaid.card.sdk.reader.history.entry.Transaction;

public class History implements Parcelable
{
    private int historyId;
    private final String error;
    private Transaction[] entries;
    /**
     * True only when entries hold data; the error-only constructor leaves entries null, so code
     * must check valid before iterating.
     */
    private final boolean valid;

    private static Transaction[] EMPTY_ENTRIES = new Transaction[0];

    public History(int historyId, String error)
    {
        this.historyId = historyId;
        this.error = error;
        valid = false;
    }

    // Raw entries are split into 16-byte records
    public History(int HistoryId, byte[] rawEntries)
    {
        historyId = HistoryId;
        if (rawEntries != null)
        {
            valid = true;
            error = "";
            // Record k starts at byte 16k: for 48 raw bytes this gives 3 entries taken from
            // offsets 0, 16 and 32.
            entries = new Transaction[rawEntries.length / 16];
            for (int i = 0; i < rawEntries.length; i += 16)
            {
                byte[] entryData = new byte[16];
                for (int j = 0; j < 16; j++) {
                    entryData[j] = rawEntries[i + j];
                }
                entries[i / 16] = new Transaction(entryData);
            }
        }
        else
        {
            // A null byte array still yields an object, marked invalid with an empty error and an
            // empty entry array rather than null.
            valid = false;
            error = "";
            entries = EMPTY_ENTRIES;
        }
    }

    public History(int HistoryId, Transaction[] entries){
        this.entries = entries;
        historyId = HistoryId;
        valid = true;
        error = "";
    }

    public String getError() {
        return error;
    }

    // ---- Serialization ---- //

    public Element toElement(Document doc){
        Element parccelElement = doc.createElement("history");
        parccelElement.setAttribute("id", Integer.toString(historyId));

        // An invalid record carries the error as an attribute and gets no child elements; a valid
        // one gets one child per entry.
        if (!valid)
        {
            parccelElement.setAttribute("valid","false");
            parccelElement.setAttribute("error",getError());
        }
        else
        {
            parccelElement.setAttribute("valid","true");
            for (Transaction entry: entries) {
                parccelElement.appendChild(entry.toElement(doc));
            }
        }

        return parccelElement;
    }

    // ---- Parcelable ---- //

    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        public History createFromParcel(Parcel in) {
            int historyId = in.readInt();
            // The int after the id is a 1/0 flag: 0 means only the error string follows, 1 means a
            // count and that many Transaction parcelables.
            boolean isValid = in.readInt() == 1;
            if (!isValid) return new History(historyId, in.readString());

            int length = in.readInt();
            Transaction[] entries = new Transaction[length];
            for(int i = 0; i < length; i++){
                entries[i] = in.readParcelable(Transaction.class.getClassLoader());
            }
            return new History(historyId, entries);
        }

        public History[] newArray(int size)
        {
            return new History[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Layout is id, flag, then either count and entries or the error string; createFromParcel
     * depends on exactly this order.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(historyId);
        if (valid) {
            out.writeInt(1);
            out.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                out.writeParcelable(entries[i], flags);
            }
        } else {
            out.writeInt(0);
            out.writeString(error);
        }
    }
}
