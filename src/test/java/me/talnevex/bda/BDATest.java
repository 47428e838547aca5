package me.talnevex.bda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static me.talnevex.bda.PingExample.call;
import static me.talnevex.bda.PingExample.create;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import discord.DiscordStandIn;
import me.talnevex.bda.util.ObjectWrapper;
import me.talnevex.runtime.Environment;
import me.talnevex.runtime.Value;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.data.DataObject;

class BDATest {
    private final Environment env = new Environment(null);
    private final DiscordStandIn discord = new DiscordStandIn();
    private final Value bot;

    BDATest() throws Exception {
        System.setProperty("bda.api", this.discord.url());
        new BDALib().onEnable(this.env);
        this.bot = create(this.env, "BDA", "some-token");
    }

    @AfterEach
    void end() throws Exception {
        call(this.bot, "disconnect");
        this.discord.close();
    }

    /**
     * Passes only if the call throws a RuntimeException, or a subclass of it, whose message equals
     * the given one exactly.
     */
    private void assertFails(String message, String name, Object... args) {
        assertEquals(message, assertThrows(RuntimeException.class, () -> call(this.bot, name, args)).getMessage());
    }

    @Test
    void registeredTypesMakeABotWithItsToken() {
        // Creating a listener with no arguments only shows that the type was registered and can be
        // built.
        create(this.env, "BDAListener");

        assertEquals("some-token", call(this.bot, "getToken").asJavaObject());
        assertEquals("DISCONNECTED", call(this.bot, "getStatus").asJavaObject());
    }

    @Test
    void configuredBotIdentifiesWithItsSettingsAndDisconnects() throws Exception {
        call(this.bot, "addIntent", "message_content");
        call(this.bot, "setActivity", "watching", "the tests");
        // Two rounds show that a bot can connect again after disconnecting and that it identifies
        // again with the status it then has.
        for (String status : List.of("dnd", "idle")) {
            call(this.bot, "setStatus", status);
            call(this.bot, "connect");
            assertEquals("CONNECTED", call(this.bot, "getStatus").asJavaObject());

            // The first payload queued after connect is the identify (op 2), and its data sits
            // under "d".
            DataObject identify = this.discord.awaitGateway().getObject("d");
            int intent = GatewayIntent.MESSAGE_CONTENT.getRawValue();
            // Intents form a bitmask, so only the message-content bit is checked and any other
            // intents the bot sends may also be set.
            assertEquals(intent, identify.getInt("intents") & intent);
            DataObject presence = identify.getObject("presence");
            assertEquals(status, presence.getString("status"));
            // "watching" must come out as activity type 3.
            assertEquals("{\"name\":\"the tests\",\"type\":3}", presence.getArray("activities").getObject(0).toString());

            call(this.bot, "disconnect");
            assertEquals("DISCONNECTED", call(this.bot, "getStatus").asJavaObject());
        }
    }

    @Test
    void presenceChangesWhileConnectedReachTheGateway() throws Exception {
        call(this.bot, "connect");
        // Drops the identify payload so that the next reads see only presence updates.
        this.discord.awaitGateway();

        call(this.bot, "setStatus", "idle");
        call(this.bot, "setActivity", "listening", "music");
        // Each setter sends its own update, so the first is skipped. The second must carry the
        // earlier status together with the new activity, "listening" as type 2.
        this.discord.awaitGateway();
        DataObject update = this.discord.awaitGateway();
        assertEquals("idle", update.getObject("d").getString("status"));
        assertEquals("{\"name\":\"music\",\"type\":2}", update.getObject("d").getArray("activities").getObject(0).toString());
    }

    @Test
    void wrongNamesAndCallsAtTheWrongTimeFailWithTheirMessages() {
        // These three name checks run before connecting. The message echoes the name as given, but
        // lists the valid names in upper case.
        assertFails("Invalid Intent: nope", "addIntent", "nope");
        assertFails("Invalid Status: away (Use ONLINE, IDLE, DND, INVISIBLE)", "setStatus", "away");
        assertFails("Invalid Activity Type: dancing (Use PLAYING, WATCHING, LISTENING, COMPETING)", "setActivity", "dancing", "x");

        call(this.bot, "connect");
        assertFails("Bot is already connected.", "connect");
        assertFails("Cannot add intents after connection.", "addIntent", "guild_members");
    }

    @Test
    void listenerAnswersAUsersMessageThroughTheWrappedEvent() throws Exception {
        // Only the two "!ping" words get a reply, and "hello" gets none.
        assertEquals(List.of("pong", "pong"), PingExample.run("!ping", "hello", "!ping"));
    }

    /**
     * The four parameter types make the wrapper convert each script number to a different Java
     * primitive.
     */
    public static class Counter {
        public double total;

        public Counter add(int a, long b, double c, boolean d) {
            this.total += a + b + c;
            return this;
        }
    }

    @Test
    void wrappedObjectConvertsNumbersUnwrapsAndGivesItselfBack() {
        Counter counter = new Counter();
        Value wrapped = ObjectWrapper.wrap(counter, null);
        // Worked case: 1.9 to int gives 1, 2 to long gives 2, 3 to double gives 3.0, so total is
        // 6.0. The boolean is ignored. Because add returns this, the result must equal the wrapper
        // itself.
        assertEquals(wrapped.asJavaObject(), call(wrapped, "add", 1.9, 2, 3, true).asJavaObject());
        assertEquals(6.0, counter.total);
        // The wrapper is passed back as an argument and must be unwrapped to the Counter for
        // equals to give true.
        assertEquals(true, call(wrapped, "equals", wrapped.asJavaObject()).asJavaObject());
        // A String fits no overload of add, so the call fails, naming the argument types.
        assertEquals("No matching method 'add' found for arguments: [String]",
                assertThrows(RuntimeException.class, () -> call(wrapped, "add", "x")).getMessage());
    }
}
