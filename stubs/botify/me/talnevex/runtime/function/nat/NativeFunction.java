// Stand-in for the Botify runtime: a script function written in Java.
package me.talnevex.runtime.function.nat;

import java.util.List;
import java.util.function.BiFunction;

import me.talnevex.runtime.Value;

public class NativeFunction {
    private final BiFunction<Object, List<Value>, Value> body;

    public NativeFunction(BiFunction<Object, List<Value>, Value> body) {
        this.body = body;
    }

    public Value call(Object interpreter, List<Value> args) {
        return this.body.apply(interpreter, args);
    }
}
