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
        return this.env.get(name);
    }

    public NativeFunction getMethod(String name) {
        return (NativeFunction) get(name).asJavaObject();
    }
}
