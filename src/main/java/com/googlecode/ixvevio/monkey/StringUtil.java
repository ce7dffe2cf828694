/*
 * Helpers that turn a type name into a variable-style name and join a prefix onto a capitalised
 * word.
 */
package com.googlecode.ixvevio.monkey;

public class StringUtil {
    public static String lcFirst(String text) {
        if (text == null) {
            return null;
        }
        // An array type such as "Foo[]" becomes "Foos" before the first letter is lowered, giving
        // "foos".
        if (text.endsWith("[]")) {
            text = text.substring(0, text.length() - 2) + "s";
        }
        if (text.length() == 0) {
            return "";
        }
        // A name already starting lowercase is kept but suffixed, so "int" gives "intValue".
        if (text.charAt(0) >= 'a' && text.charAt(0) <= 'z') {
            return text + "Value";
        }
        return text.substring(0, 1).toLowerCase() + text.substring(1);
    }

    public static String prefix(String prefix, String text) {
        if (text == null) {
            return prefix;
        }
        if (prefix == null) {
            return text;
        }
        return prefix + text.substring(0, 1).toUpperCase() + text.substring(1);
    }


}
