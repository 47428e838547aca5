// Stand-in for the Botify runtime: a script object, its fields and methods in one scope.
package me.talnevex.runtime;

import java.util.Map;

import me.talnevex.runtime.function.nat.NativeFunction;

public class BotifyInstance {
    private final Environment env;

    public BotifyInstance(Environment env) {
        this.env = env;
    }

    public Map<String, Value> asMap() {
        return this.env.values;
    }

    public Value get(String name) {
        Value value = this.env.values.get(name);
        if (value == null) throw new RuntimeException("Undefined property '" + name + "'.");
        return value;
    }

    public NativeFunction getMethod(String name) {
        if (get(name).asJavaObject() instanceof NativeFunction function) return function;
        throw new RuntimeException("'" + name + "' is not a method.");
    }
}
