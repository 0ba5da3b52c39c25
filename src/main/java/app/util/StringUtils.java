/*
 * Removes every '{' and '}' from input; for example, "{abc}" gives "abc".
 */
package app.util;

public abstract class StringUtils {

    public static String stripBraces(String input) {
        return input.replaceAll("\\{", "").replaceAll("\\}", "");
    }

}
