package util;

import app.util.StringUtils;

public abstract class IdEncoder {

    /**
     * The relay guid of a system id: the id without braces, so "{0011-...}" gives "0011-...".
     */
    public static String encode(String systemId) {
        return StringUtils.stripBraces(systemId);
    }
}
