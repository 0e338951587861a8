/*
 * Static helpers for turning byte arrays into big-endian numbers and hex text and back, plus a
 * timestamp string, a rupiah amount label, and indented XML text from a DOM node. The hex writers
 * differ in case and in how they pad each byte, and bytesToHexOrDefault and bytesRangeToHex return
 * fallback values instead of throwing.
 */
package app.util;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class ByteUtils {
    // Convert any byte to int
    public static int bytesToInt(byte[] b, int offset, int length)
    {
        // The cast keeps only the low 32 bits, so lengths above 4 lose the leading bytes.
        return (int) bytesToLong(b, offset, length);
    }

    // Convert any byte to long (each byte is widened to long before shifting)
    public static long bytesToLong(byte[] b, int offset, int length)
    {
        if (b.length < length) throw new IllegalArgumentException("length must be less than or equal to b.length");
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Bytes are read big-endian: {0x01, 0x02} with length 2 gives 0x01 << 8 + 0x02 = 258.
            int shift = (length - 1 - i) * 8;
            value += ((long) (b[i + offset] & 0x000000FF)) << shift;
        }
        return value;
    }

    // Convert Bytes to Hex String
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(32);
        for(int i = 0; i < data.length; i++)
        {
            int x = data[i];
            // Java bytes are signed, so -1 becomes 255 here and prints as "FF".
            if (x < 0) { x+= 256; }
            String hex = Integer.toHexString(x);
            // Values 0 to 15 give a single hex digit, so a leading zero keeps every byte two
            // characters wide.
            if (x < 16)
            {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    public static String bytesToHexLower(byte[] bytes){
        String output = "";
        for (int i = 0; i < bytes.length; i++) {
            int value = (int)bytes[i] & 0xFF;
            // Adding 0x100 forces three hex digits and the first is dropped: 0x0A becomes "10a",
            // then "0a".
            output += Integer.toString(value + 0x100, 16).substring(1);
        }
        return output;

    }

    /**
     * Any exception, such as the NullPointerException from a null array, returns defaultValue
     * instead.
     */
    public static String bytesToHexOrDefault(byte[] bytes, String defaultValue){
        try{
            return bytesToHexLower(bytes);
        }catch(Exception e){
            return defaultValue;
        }
    }

    public static byte[] hexToBytes(String hexString) {
        // An odd-length string is padded on the left: "ABC" becomes "0ABC" and yields {0x0A,
        // 0xBC}.
        hexString = hexString.length() % 2 > 0 ? "0"+hexString : hexString;
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int z = Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
            if(z< 0) z*=-1;
            // byteValue keeps the low 8 bits, so 0xBC is stored as the signed byte -68.
            bytes[i] = new Integer(z).byteValue();
        }
        return bytes;
    }

    // Hex string of a range of bytes
    public static String bytesRangeToHex(byte[] raw_bytes, int start_offset, int size) {
        if(raw_bytes == null) return "";
        // A range past the end of the array returns an empty string instead of throwing.
        if(start_offset + size > raw_bytes.length) {
            return "";
        }
        byte[] selected_bytes = new byte[size];
        System.arraycopy(raw_bytes, start_offset, selected_bytes, 0, size);
        return bytesToHex(selected_bytes);
    }

    // Get Current time
    public static String currentTimestamp() {
        // Six S letters print the milliseconds zero-padded to six digits, e.g. 123 ms as "000123".
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS");
        Date date = new Date();
        return dateFormat.format(date);
    }

    // Format Rupiah
    public static String formatRupiah(int balance) {
        // Digit grouping follows the device's default locale.
        return "Rp " + NumberFormat.getInstance().format(balance);
    }

    // XML String
    public static String nodeToXmlString(Node node) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setURIResolver(null);

        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(node);
        transformer.transform(source, result);

        // The cast holds because the result was built around the StringWriter created above.
        StringWriter sw = (StringWriter)result.getWriter();
        StringBuffer sb = sw.getBuffer();

        return sb.toString();
    }

}
