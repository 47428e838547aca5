package me.talnevex.bda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.talnevex.bda.listener.BDAListener;
import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import me.talnevex.runtime.function.nat.NativeFunction;

class BDATest {
    private final Environment env = new Environment(null);

    BDATest() {
        new BDALib().onEnable(this.env);
    }

    private Value create(String type, Object... args) {
        return ((NativeFunction) this.env.get(type).asJavaObject()).call(null, values(args));
    }

    static Value call(Value target, String name, Object... args) {
        return ((BotifyInstance) target.asJavaObject()).getMethod(name).call(null, values(args));
    }

    private static List<Value> values(Object... args) {
        return Arrays.stream(args).map(Value::new).toList();
    }

    @Test
    void registeredTypesMakeABotWithItsToken() {
        Value listener = create("BDAListener");
        assertInstanceOf(BDAListener.class, ((BotifyInstance) listener.asJavaObject()).get("__host__").asJavaObject());

        Value bot = create("BDA", "some-token");
        assertEquals("some-token", call(bot, "getToken").asJavaObject());
        assertEquals("DISCONNECTED", call(bot, "getStatus").asJavaObject());
    }
}
