/*
 * Collects the two QR codes that together form an invoice. Each scan goes to parseQRCode, which
 * stores the first scan matching the left-part pattern and the first matching the right-part
 * prefix, and reports which one matched. isSuccess is true once both are held, getInvoiceString
 * joins them with a marker, and reset clears them for the next invoice.
 */
package com.zxing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvoiceHelper {
    public enum Invoice {
        LEFT_PART,
        RIGHT_PART,
        UNKNOWN
    }

    private final String INVOICE_LINK_MARK = "!@$";

    private String qrLeft = "";
    private String qrRight = "";
    private boolean isLeftPartFound = false;
    private boolean isRightPartFound = false;


    private boolean parseLeftPart(String qr) {
        boolean found = false;
        try {
            // Two letters, then fifteen digits, with an '=' somewhere after them, as in
            // AB123456789012345...=; the match may start anywhere in the string.
            String regEx = "[a-zA-Z]{2}[0-9]{15}(?=.*=)";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(qr);
            found = m.find();
        } catch (Exception e) {
        }
        return found;
    }

    private boolean parseRightPart(String qr) {
        // A leading space counts only once a left part is stored, so scan order matters for such
        // codes.
        if (qr.startsWith("**") || (qr.startsWith(" ") && isLeftPartFound)) {
            return true;
        }
        return false;
    }

    public String getInvoiceString() {
        return qrLeft + INVOICE_LINK_MARK + qrRight;
    }

    public boolean isLeftPartFound() {
        return isLeftPartFound;
    }

    public boolean isSuccess() {
        return isLeftPartFound && isRightPartFound;
    }

    public Invoice parseQRCode(String qr) {
        Invoice result = Invoice.UNKNOWN;
        if (!isLeftPartFound) {
            if (parseLeftPart(qr)) {
                qrLeft = qr;
                isLeftPartFound = true;
                result = Invoice.LEFT_PART;

            } else if (!isRightPartFound) {
                if (parseRightPart(qr)) {
                    qrRight = qr;
                    isRightPartFound = true;
                    result = Invoice.RIGHT_PART;
                }
            }
        } else if (!isRightPartFound) {
            if (parseRightPart(qr)) {
                qrRight = qr;
                isRightPartFound = true;
                result = Invoice.RIGHT_PART;
            } else if (!isLeftPartFound) {
                if (parseLeftPart(qr)) {
                    qrLeft = qr;
                    isLeftPartFound = true;
                    result = Invoice.LEFT_PART;
                }
            }
        }
        // UNKNOWN also comes back for every scan once both parts are stored.
        return result;
    }

    public void reset() {
        qrLeft = "";
        qrRight = "";
        isLeftPartFound = false;
        isRightPartFound = false;
    }
}
