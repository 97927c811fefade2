/*
 * Stand-in for a class of the Polyv SDK (not usable here, see README): an exception's message with
 * its stack trace, cut to maxLength characters (a negative maxLength keeps it whole).
 */
package com.easefun.polyvsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PolyvSDKUtil {

    public static String getExceptionFullMessage(Throwable e, int maxLength) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        return maxLength < 0 || message.length() <= maxLength ? message : message.substring(0, maxLength);
    }
}
