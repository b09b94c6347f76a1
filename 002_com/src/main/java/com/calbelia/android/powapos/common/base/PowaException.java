package com.calbelia.android.powapos.common.base;

import android.content.Context;
import android.widget.Toast;

/**
 * Class to handle the errors of parameters and throws the necessary exceptions and logs.
 */
public class PowaException extends IllegalArgumentException {
    /**
     * The last message of te exception.
     */
    static protected String lastMessage = null;

    /**
     * The context to show errors as Toast messages.
     */
    static public Context context = null;

    /**
     * The class name given to the constructor.
     */
    private final String tag;

    /**
     * Init the java exception and logs the error. Also shows the error as a Toast message.
     * @param classname
     * @param errorMessage
     */
    public PowaException(String classname, String errorMessage) {
        // Constructing the exception already logs it and may show a Toast, even if it is never
        // thrown.
        super(errorMessage);
        tag = classname;
        // lastMessage is static, so every new exception overwrites it for all callers.
        lastMessage = errorMessage;

        PowaLog.getInstance().log(classname, "Exception: " + errorMessage);

        // The Toast is only shown when a context has been assigned to the static field.
        if(context != null) {
            Toast.makeText(context, classname + " - " + "Exception:" + errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the class name the exception was raised with.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns the message of the last exception.
     * @return
     */
    static public String getLastMessage() {
        return lastMessage;
    }
}
