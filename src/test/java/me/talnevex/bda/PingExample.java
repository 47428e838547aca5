package me.talnevex.bda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import discord.DiscordStandIn;
import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import me.talnevex.runtime.function.nat.NativeFunction;
import net.dv8tion.jda.api.utils.data.DataObject;

// The host's part, then a script's: a bot answering "!ping" with "pong" gets the words as DMs; prints its replies.
public final class PingExample {
    public static void main(String[] args) throws Exception {
        run(args).forEach(System.out::println);
    }

    static List<String> run(String... words) throws Exception {
        try (DiscordStandIn discord = new DiscordStandIn()) {
            System.setProperty("bda.api", discord.url());
            Environment env = new Environment(null);
            new BDALib().onEnable(env);

            Value bot = create(env, "BDA", "example-token");
            // The intent name is upper case here and lower case in BDATest, and both are accepted.
            call(bot, "addIntent", "MESSAGE_CONTENT");
            call(bot, "setActivity", "listening", "!ping");
            Environment listener = new Environment(env);
            listener.defineFunction("onMessageReceived", new NativeFunction((interpreter, args) -> {
                if (call(call(args.get(0), "getMessage"), "getContentRaw").asJavaObject().equals("!ping")) {
                    call(call(call(args.get(0), "getChannel"), "sendMessage", "pong"), "queue");
                }
                return new Value(null);
            }));
            call(bot, "addListener", new BotifyInstance(listener));
            call(bot, "connect");

            Arrays.stream(words).forEach(discord::deliver);
            List<String> replies = new ArrayList<>();
            // Collection stops once no reply arrives for three seconds, so each run lasts at least
            // that long.
            for (DataObject reply; (reply = discord.awaitMessage()) != null; ) replies.add(reply.getString("content"));
            call(bot, "disconnect");
            return replies;
        }
    }

    static Value create(Environment env, String type, Object... args) {
        return ((NativeFunction) env.get(type).asJavaObject()).call(null, values(args));
    }

    static Value call(Value target, String name, Object... args) {
        return ((BotifyInstance) target.asJavaObject()).getMethod(name).call(null, values(args));
    }

    private static List<Value> values(Object... args) {
        return Arrays.stream(args).map(Value::new).toList();
    }
}
