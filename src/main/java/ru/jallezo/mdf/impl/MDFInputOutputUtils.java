package ru.jallezo.mdf.impl;

import vellavex.utilities.Base62Utilities;

/**
 * Conversions of runtime values to and from their text form.
 */
public final class MDFInputOutputUtils {

    /**
     * Reads a rich text back from the text MDFRichText.toString writes: uuid, file id and checksum,
     * each as a one-digit base62 length and the value (length 0 for none), then the plain text as
     * the number of its length digits, the length and the text ("00" for none).
     */
    public static MDFRichText convertExpressionToRichText(String expression) {
        String[] values = new String[3];
        int pos = 0;
        for (int i = 0; i < values.length; i++) {
            int length = Base62Utilities.fromBase62(expression.substring(pos, pos + 1));
            pos++;
            values[i] = length == 0 ? null : expression.substring(pos, pos + length);
            pos += length;
        }
        String plainText = null;
        int digits = Base62Utilities.fromBase62(expression.substring(pos, pos + 1));
        if (digits > 0) {
            pos++;
            int length = Base62Utilities.fromBase62(expression.substring(pos, pos + digits));
            pos += digits;
            plainText = expression.substring(pos, pos + length);
        }
        return new MDFRichText(plainText, values[0], values[1], values[2]);
    }
}
