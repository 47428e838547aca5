// Stand-in for the Botify runtime: a library registers its Java classes as script types.
package me.talnevex.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import me.talnevex.api.annotation.BotifyConstructor;
import me.talnevex.api.annotation.BotifyFunc;
import me.talnevex.api.annotation.BotifyType;
import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import me.talnevex.runtime.function.nat.NativeFunction;

public abstract class LibraryBase {
    public abstract void onEnable(Environment env);

    protected void registerClass(Environment env, Class<?> clazz) {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (!constructor.isAnnotationPresent(BotifyConstructor.class)) continue;
            env.defineFunction(clazz.getAnnotation(BotifyType.class).name(), new NativeFunction((interpreter, args) -> {
                Object host = invoke(() -> constructor.newInstance(javaArgs(args)));
                Environment instanceEnv = new Environment(env);
                instanceEnv.define("__host__", new Value(host), true);
                for (Method method : clazz.getMethods()) {
                    if (!method.isAnnotationPresent(BotifyFunc.class)) continue;
                    instanceEnv.defineFunction(method.getName(), new NativeFunction((ignored, methodArgs) ->
                            new Value(invoke(() -> method.invoke(host, javaArgs(methodArgs))))));
                }
                return new Value(new BotifyInstance(instanceEnv));
            }));
        }
    }

    private static Object[] javaArgs(List<Value> args) {
        return args.stream().map(Value::asJavaObject).toArray();
    }

    private static Object invoke(Callable<Object> call) {
        try {
            return call.call();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause().getMessage(), e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
