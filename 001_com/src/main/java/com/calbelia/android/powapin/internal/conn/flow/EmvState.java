/*
 * Models one node of a message-flow graph. Each state is identified by an APDU class byte, an
 * instruction byte and a master flag, and it links to the states that may follow it. Equality and
 * hashing use only those three values, so two states that differ only by name count as the same
 * entry in a next-state set. A state with no successors is final. An incoming message is matched
 * to a state by parsing it as a command APDU and comparing its class and instruction bytes.
 */
package com.calbelia.android.powapin.internal.conn.flow;

import com.calbelia.android.powapin.OperationException;
import com.calbelia.android.powapin.PowaPinLog;
import com.calbelia.android.powapin.internal.protocol.CommandApdu;
import com.calbelia.android.powapin.internal.protocol.Message;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class EmvState {

    private final String name;
    private final boolean master;
    private final byte instructionClass;
    private final byte instructionCode;
    /**
     * A HashSet, so adding an equal state twice keeps a single entry. isFinal reads its size, so a
     * state stops being final as soon as any successor is added.
     */
    private final Set<EmvState> nextStates = new HashSet<EmvState>();

    public EmvState(String name, boolean master, byte instructionClass, byte instructionCode) {
        this.name = name;
        this.master = master;
        this.instructionClass = instructionClass;
        this.instructionCode = instructionCode;
    }

    public String getName() {
        return name;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isFinal() {
        return nextStates.size() == 0;
    }

    /**
     * Returns the live set itself, so changes made through it alter this state's successors.
     */
    public Set<EmvState> getNextStates() {
        return nextStates;
    }
    
    public void addNextStates(EmvState... states) {
        for (EmvState state : states) {
            nextStates.add(state);
        }
    }

    public void addNextStates(Collection<EmvState> states) {
        for (EmvState state : states) {
            nextStates.add(state);
        }
    }


    @Override
    public boolean equals(Object o) {
        if(!(o instanceof EmvState)) {
            return false;
        }
        EmvState state = (EmvState) o;
        // The name is not compared.
        return instructionClass == state.instructionClass && instructionCode == state.instructionCode && master == state.master;
    }
    
    @Override
    public int hashCode() {
        int hash = 0x1F;
        // The bytes are signed, so 0xD8 enters as -40. Worked example with class 0xD8, instruction
        // 1 and master true: 31*67-40 = 2037, then 2037*13+1 = 26482, then 26482*3+1 = 79447.
        hash = (hash * 0x43) + (int) instructionClass;
        hash = (hash * 0x0D) + (int) instructionCode;
        hash = (hash * 0x03) + (master ? 1 : 0);
        return hash;
    }
    
    @Override
    public String toString() {
        return "[" + EmvState.class.getSimpleName() 
                + " name:"  +  name 
                + ", master:" + master 
                + ", class:" + instructionClass  
                + ", code:" + instructionCode + "]";
    }

    public boolean equalsState(CommandApdu message) {
        // The master flag is not consulted, so a master state and a non-master state with the same
        // bytes both match the same APDU.
        return message.getIns() == instructionCode && message.getCla() == instructionClass;
    }
    
    public boolean equalsState(Message message) {
        // A message that cannot be parsed as a command APDU is logged and yields false instead of
        // throwing.
        try {
            return equalsState(CommandApdu.newInstance(message));
        } catch (OperationException e) {
            PowaPinLog.d(e.getLocalizedMessage());
        }
        return false;
    }

}
