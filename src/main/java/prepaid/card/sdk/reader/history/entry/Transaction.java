/*
 * Decodes one 16-byte record: byte 0 is the type, bytes 1–3 a signed big-endian amount, bytes 4–7
 * a big-endian date shifted by toDateX, and bytes 8–15 user data as text. An entry can be written
 * as an XML element or passed through a Parcel, whose write and read orders must match.
 */
package prepaid.card.sdk.reader.history.entry;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Transaction implements Parcelable {
    private final byte type;
    private final int amount;
    private final int date;
    private final String userData;

    // Offset added to the raw date read from the card record
    private static final int toDateX = 788950800 - 60 * 60 * 16;

    public Transaction(
            byte type,
            int amount,
            int date,
            String userData
    ) {
        this.type = type;
        this.amount = amount;
        this.date = date;
        this.userData = userData;
    }

    /**
     * data needs at least 16 bytes, or an ArrayIndexOutOfBoundsException is thrown; bytes past
     * index 15 are ignored.
     */
    public Transaction(
            byte[] data
    ) {
        // In the amount below, each shifted byte is masked because Java sign-extends bytes, so
        // 0xFE alone would be −2 and set high bits. For example, FF FF FE gives 0xFFFFFE; bit 23
        // is set, so the top byte fills with ones and the amount is −2. By contrast, 00 01 00
        // gives 256.
        this.type = (byte) (data[0]);
        // 24-bit amount, sign-extended from bit 23
        this.amount =
                (
                        (data[1] << 16) & 0b111111110000000000000000
                                |
                                (data[2] << 8) & 0b1111111100000000
                                |
                                (data[3]) & 0b11111111
                )
                        |
                        ((data[1] & 0b10000000) != 0 ? 0b11111111000000000000000000000000 : 0)
        ;

        // Raw 00 00 00 01 gives 1 + 788893200 = 788893201; the addition is int arithmetic, so raw
        // values above 1358590447 wrap to negative.
        this.date = (
                (data[4] << 24) & 0b11111111000000000000000000000000
                        |
                        (data[5] << 16) & 0b111111110000000000000000
                        |
                        (data[6] << 8) & 0b1111111100000000
                        |
                        (data[7]) & 0b11111111) +
                (toDateX)
        ;

        // User data is bytes 8 to 15.
        byte[] userDataBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            userDataBytes[i] = data[i + 8];
        }
        // Uses the platform default charset.
        this.userData = new String(userDataBytes);
    }

    public Element toElement(Document document) {
        Element transactionElement = document.createElement("transaction");
        // The type is written signed, so a byte 0x80 appears as "-128".
        transactionElement.setAttribute("type", Byte.toString(this.type));
        transactionElement.setAttribute("amount", Integer.toString(this.amount));
        transactionElement.setAttribute("date", Integer.toString(this.date));
        transactionElement.setAttribute("user-data", this.userData);
        return transactionElement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order is byte, int, int, string; createFromParcel must read in exactly this order.
        out.writeByte(this.type);
        out.writeInt(this.amount);
        out.writeInt(this.date);
        out.writeString(this.userData);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            final byte type = in.readByte();
            final int amount = in.readInt();
            final int date = in.readInt();
            final String userData = in.readString();
            // Rebuilds through the field constructor, so the date is not shifted by toDateX a
            // second time.
            return new Transaction(type, amount, date, userData);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
