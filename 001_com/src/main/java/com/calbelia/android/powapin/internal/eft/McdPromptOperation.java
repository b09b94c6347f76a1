package com.calbelia.android.powapin.internal.eft;

import com.calbelia.android.powapin.internal.PowaPinOperation;
import com.calbelia.android.powapin.internal.PromptMessage;

/**
 * The operation sent to the Mobile Control Device, to prompt a message to the user such that the text is displayed on screen.
 */
public final class McdPromptOperation extends PowaPinOperation {

    private static final long serialVersionUID = 68742395433864370L;
    private final PromptMessage promptMessage;

    /**
     * Operation constructor.
     *
     * @param promptMessageIndex The index of the message to be displayed on the PowaPIN device's screen.
     * @param timeout            Maximum permitted time for the operation to complete, in seconds.
     */
    public McdPromptOperation(byte promptMessageIndex, byte timeout) {
        super(timeout);
        // The byte index is resolved once to a prompt message at construction.
        this.promptMessage = PromptMessage.get(promptMessageIndex);
    }

    /**
     * Returns the message to be displayed.
     *
     * @return The message to be displayed.
     */
    public PromptMessage getDisplayTableIndex() {
        return promptMessage;
    }



    @Override
    public String toString() {
        return "McdPromptOperation{" +
                "displayTableIndex=" + promptMessage + "timeout=" +getTimeout()+
                '}';
    }
}
