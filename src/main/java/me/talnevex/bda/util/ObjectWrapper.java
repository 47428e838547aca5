/*
 * Exposes Java objects to Botify scripts through reflection. wrap passes strings, numbers,
 * booleans and existing Values through unchanged. Any other object becomes a BotifyInstance whose
 * environment holds the object under __wrapped__, plus one native function for each public method
 * name. At call time that function picks an overload by arity and by whether convert can map every
 * argument, then invokes it and wraps the result the same way, so returned objects can be
 * navigated too. convert unwraps instances made here, so wrapped objects can be passed back into
 * Java methods.
 */
package me.talnevex.bda.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import me.talnevex.runtime.function.nat.NativeFunction;

public final class ObjectWrapper {

    public static Value wrap(Object object, Environment parentEnv) {
        if (object == null) return new Value(null);

        if (object instanceof String || object instanceof Number || object instanceof Boolean) {
            return new Value(object);
        }
        if (object instanceof Value) {
            return (Value) object;
        }

        // A fresh child environment on every call means each wrap of the same object yields a
        // separate instance.
        Environment env = new Environment(parentEnv);
        BotifyInstance instance = new BotifyInstance(env);
        env.define("__wrapped__", new Value(object), true);

        Class<?> clazz = object.getClass();
        Map<String, List<Method>> methodMap = new HashMap<>();

        // getMethods includes inherited public methods; overloads sharing a name are grouped so
        // one script function serves them all.
        for (Method method : clazz.getMethods()) {
            methodMap.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(method);
        }

        for (var entry : methodMap.entrySet()) {
            String methodName = entry.getKey();
            List<Method> candidates = entry.getValue();

            env.defineFunction(methodName, new NativeFunction((ignored, args) -> {
                try {
                    Method bestMatch = null;
                    Object[] convertedArgs = null;

                    // Takes the first candidate with the right parameter count whose arguments all
                    // convert. E.g. for overloads f(int) and f(String) called with a number,
                    // whichever getMethods lists first wins, since convert turns numbers into
                    // strings too.
                    for (Method m : candidates) {
                        if (m.getParameterCount() != args.size()) continue;
                        try {
                            convertedArgs = convertArgs(args, m.getParameterTypes());
                            bestMatch = m;
                            break;
                        } catch (Exception ignore) {}
                    }

                    if (bestMatch == null) {
                        // Lists each argument's Java class, or null, so the message shows what the
                        // script actually passed.
                        String argTypes = args.stream().map(v -> v.asJavaObject() == null ? "null" : v.asJavaObject().getClass().getSimpleName()).collect(Collectors.joining(", "));
                        throw new RuntimeException("No matching method '" + methodName + "' found for arguments: [" + argTypes + "]");
                    }

                    var result = bestMatch.invoke(object, convertedArgs);
                    
                    // Fluent API: if the result is the same object, return the current 'this' instance
                    // Otherwise, wrap the result into a new Botify object
                    if (result == object) {
                        return new Value(instance);
                    }
                    // Results are wrapped against the original parent environment, not this
                    // instance's own environment.
                    return wrap(result, parentEnv);
                } catch (Exception e) {
                    // invoke reports an exception from the target method as the cause, so the
                    // script sees the Java method's own message rather than the reflection
                    // wrapper's.
                    throw new RuntimeException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }));
        }
        return new Value(instance);
    }

    private static Object[] convertArgs(List<Value> args, Class<?>[] types) {
        Object[] javaArgs = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            javaArgs[i] = convert(args.get(i), types[i]);
        }
        return javaArgs;
    }

    /**
     * Conversion failures throw, and the overload loop catches them to move on to the next
     * candidate.
     */
    private static Object convert(Value val, Class<?> target) {
        Object raw = val.asJavaObject();
        if (raw == null) {
            // Null fits any reference parameter but no primitive one.
            if (target.isPrimitive()) throw new RuntimeException("Cannot pass null to primitive " + target.getName());
            return null;
        }

        if (raw instanceof BotifyInstance) {
            BotifyInstance bi = (BotifyInstance) raw;
            // Instances made by wrap carry their Java object under __wrapped__; __host__ is
            // checked the same way, and either object is returned only if it fits the target type.
            if (bi.asMap().containsKey("__wrapped__")) {
                Object wrapped = bi.get("__wrapped__").asJavaObject();
                if (target.isAssignableFrom(wrapped.getClass())) return wrapped;
            }
            if (bi.asMap().containsKey("__host__")) {
                Object host = bi.get("__host__").asJavaObject();
                if (target.isAssignableFrom(host.getClass())) return host;
            }
        }

        // Boxes a primitive target before the check, e.g. int becomes Integer, so an Integer
        // argument passes through unchanged.
        if (MethodType.methodType(target).wrap().returnType().isAssignableFrom(raw.getClass())) return raw;

        if (raw instanceof Number) {
            Number n = (Number) raw;
            // Other numeric mismatches go through the Number accessors: a Double 3.7 for an int
            // parameter becomes 3, and for a boolean any nonzero integer part gives true, so 0.5
            // gives false.
            if (target == int.class || target == Integer.class) return n.intValue();
            if (target == long.class || target == Long.class) return n.longValue();
            if (target == double.class || target == Double.class) return n.doubleValue();
            if (target == float.class || target == Float.class) return n.floatValue();
            if (target == boolean.class || target == Boolean.class) return n.intValue() != 0;
        }

        // Any remaining non-null value satisfies a String parameter through its toString.
        if (target == String.class) return raw.toString();
        if (target == CharSequence.class && raw instanceof String) return raw;

        throw new RuntimeException("Cannot convert " + raw.getClass().getSimpleName() + " to " + target.getSimpleName());
    }
}
