package errors;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionFormatter {
    /** The full stack trace, causes included, as text. */
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
