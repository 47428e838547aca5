// Stand-in for the Botify runtime: a scope of named values (its parent is not searched: nothing here needs it).
package me.talnevex.runtime;

import java.util.HashMap;
import java.util.Map;

import me.talnevex.runtime.function.nat.NativeFunction;

public class Environment {
    final Map<String, Value> values = new HashMap<>();

    public Environment(Environment parent) {}

    public void define(String name, Value value, boolean constant) {
        this.values.put(name, value);
    }

    public void defineFunction(String name, NativeFunction function) {
        define(name, new Value(function), true);
    }

    public Value get(String name) {
        Value value = this.values.get(name);
        if (value == null) throw new RuntimeException("Undefined name '" + name + "'.");
        return value;
    }
}
