package me.talnevex.bda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import discord.DiscordStandIn;
import me.talnevex.bda.listener.BDAListener;
import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import me.talnevex.runtime.function.nat.NativeFunction;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.data.DataObject;

class BDATest {
    private final Environment env = new Environment(null);
    private final DiscordStandIn discord = new DiscordStandIn();
    private final Value bot;

    BDATest() throws Exception {
        System.setProperty("bda.api", this.discord.url());
        new BDALib().onEnable(this.env);
        this.bot = create("BDA", "some-token");
    }

    @AfterEach
    void end() throws Exception {
        call(this.bot, "disconnect");
        this.discord.close();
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

    private void assertFails(String message, String name, Object... args) {
        assertEquals(message, assertThrows(RuntimeException.class, () -> call(this.bot, name, args)).getMessage());
    }

    @Test
    void registeredTypesMakeABotWithItsToken() {
        Value listener = create("BDAListener");
        assertInstanceOf(BDAListener.class, ((BotifyInstance) listener.asJavaObject()).get("__host__").asJavaObject());

        assertEquals("some-token", call(this.bot, "getToken").asJavaObject());
        assertEquals("DISCONNECTED", call(this.bot, "getStatus").asJavaObject());
    }

    @Test
    void configuredBotIdentifiesWithItsSettingsAndDisconnects() throws Exception {
        call(this.bot, "addIntent", "message_content");
        call(this.bot, "setStatus", "dnd");
        call(this.bot, "setActivity", "watching", "the tests");
        call(this.bot, "connect");
        assertEquals("CONNECTED", call(this.bot, "getStatus").asJavaObject());

        DataObject identify = this.discord.awaitGateway().getObject("d");
        assertEquals(GatewayIntent.MESSAGE_CONTENT.getRawValue(), identify.getInt("intents") & GatewayIntent.MESSAGE_CONTENT.getRawValue());
        DataObject presence = identify.getObject("presence");
        assertEquals("dnd", presence.getString("status"));
        assertEquals("{\"name\":\"the tests\",\"type\":3}", presence.getArray("activities").getObject(0).toString());

        call(this.bot, "disconnect");
        assertEquals("DISCONNECTED", call(this.bot, "getStatus").asJavaObject());
    }

    @Test
    void presenceChangesWhileConnectedReachTheGateway() throws Exception {
        call(this.bot, "connect");
        this.discord.awaitGateway();

        call(this.bot, "setStatus", "idle");
        DataObject update = this.discord.awaitGateway();
        assertEquals(3, update.getInt("op"));
        assertEquals("idle", update.getObject("d").getString("status"));

        call(this.bot, "setActivity", "listening", "music");
        DataObject activity = this.discord.awaitGateway().getObject("d").getArray("activities").getObject(0);
        assertEquals("{\"name\":\"music\",\"type\":2}", activity.toString());
    }

    @Test
    void wrongNamesAndCallsAtTheWrongTimeFailWithTheirMessages() {
        assertFails("Invalid Intent: nope", "addIntent", "nope");
        assertFails("Invalid Status: away (Use ONLINE, IDLE, DND, INVISIBLE)", "setStatus", "away");
        assertFails("Invalid Activity Type: dancing (Use PLAYING, WATCHING, LISTENING, COMPETING)", "setActivity", "dancing", "x");

        call(this.bot, "connect");
        assertFails("Bot is already connected.", "connect");
        assertFails("Cannot add intents after connection.", "addIntent", "guild_members");
    }
}
