// Stand-in for the Botify runtime: a script value.
package me.talnevex.runtime;

public class Value {
    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object asJavaObject() {
        return this.value;
    }
}
