/*
 * Appends the decimal form of value to prefix, so concat("No.", 7) gives "No.7".
 */
package app.mall.ui;

public abstract class StringUtil {
    public static String concat(String prefix, int value) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        return sb.toString();
    }
}
