package LorvaNia;

import java.lang.reflect.InvocationTargetException;

/**
 * The message a caught exception is passed on with; a wrapper's message is that of its cause.
 */
public class ExceptionMessages {

    public static String getMessage(Throwable e) {
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            return getMessage(e.getCause());
        }
        return ErrorFormatter.describe(e);
    }
}
