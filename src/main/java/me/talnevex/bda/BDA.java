/*
 * Wraps a JDA bot connection as the script type BDA. A JDABuilder made from the token collects
 * intents, presence and listeners; connect builds a JDA instance from it and waits until it is
 * ready, and disconnect drops that instance so the same builder can build again. Presence and
 * listener calls update both the live instance, when connected, and the builder, so they carry
 * over to a reconnect. Intents can only be added while disconnected.
 */
package me.talnevex.bda;

import me.talnevex.api.annotation.BotifyConstructor;
import me.talnevex.api.annotation.BotifyFunc;
import me.talnevex.api.annotation.BotifyType;
import me.talnevex.bda.listener.BotifyEventListener;
import me.talnevex.runtime.BotifyInstance;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

@BotifyType(name = "BDA")
public final class BDA {
    /**
     * Null means disconnected; connect, disconnect, addIntent, getStatus and the presence and
     * listener setters all branch on this check.
     */
    private JDA jda;
    private JDABuilder builder;

    private final String token;

    @BotifyConstructor
    public BDA(String token) {
        this.token = token;
        this.builder = JDABuilder.createDefault(token);
    }

    @BotifyFunc
    public void connect() {
        if (this.jda != null) {
            throw new RuntimeException("Bot is already connected.");
        }
        // The bda.api system property sends REST calls to that base URL, and the gateway URL comes
        // from turning a leading http into ws, so https becomes wss.
        String api = System.getProperty("bda.api");
        if (api != null) {
            this.builder.setRestConfig(new RestConfig().setBaseUrl(api));
            this.builder.setSessionController(new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    return api.replaceFirst("^http", "ws");
                }
            });
        }

        try {
            this.jda = this.builder.build();
            // Blocks until the login finishes; any failure from build or from the wait is rethrown
            // as an unchecked exception.
            this.jda.awaitReady();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @BotifyFunc
    public void disconnect() {
        if (this.jda != null) {
            this.jda.shutdown();
            // Clearing the field lets connect run again from the retained builder.
            this.jda = null;
        }
    }

    @BotifyFunc
    public void addIntent(String intentName) {
        if (this.jda != null) {
            throw new RuntimeException("Cannot add intents after connection.");
        }
        try {
            // Intent names match GatewayIntent constants case-insensitively, e.g. message_content
            // becomes MESSAGE_CONTENT.
            var intent = GatewayIntent.valueOf(intentName.toUpperCase());
            this.builder.enableIntents(intent);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid Intent: " + intentName);
        }
    }

    @BotifyFunc
    public void setStatus(String statusName) {
        try {
            // DND is accepted as a short form of DO_NOT_DISTURB; other names are uppercased, so
            // idle maps to IDLE.
            var status = OnlineStatus.valueOf(statusName.equalsIgnoreCase("DND") ? "DO_NOT_DISTURB" : statusName.toUpperCase());
            if (this.jda != null) {
                this.jda.getPresence().setStatus(status);
            }
            this.builder.setStatus(status);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid Status: " + statusName + " (Use ONLINE, IDLE, DND, INVISIBLE)");
        }
    }

    @BotifyFunc
    public void setActivity(String type, String text) {
        try {
            // Unknown type names fail in valueOf; e.g. (watching, news) gives a WATCHING activity
            // whose text is news.
            var activityType = Activity.ActivityType.valueOf(type.toUpperCase());
            var activity = Activity.of(activityType, text);
            if (this.jda != null) {
                this.jda.getPresence().setActivity(activity);
            }
            this.builder.setActivity(activity);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid Activity Type: " + type + " (Use PLAYING, WATCHING, LISTENING, COMPETING)");
        }
    }
    @BotifyFunc
    public void addListener(BotifyInstance listener) {
        // Each call makes a new bridge, so adding the same script listener twice delivers each
        // event to it twice.
        BotifyEventListener bridge = new BotifyEventListener(listener);
        if (this.jda != null) {
            this.jda.addEventListener(bridge);
        }
        this.builder.addEventListeners(bridge);
    }

    @BotifyFunc
    public String getToken() {
        return this.token;
    }

    @BotifyFunc
    public String getStatus() {
        // Returns the name of JDA's status constant, e.g. CONNECTED, or DISCONNECTED when no
        // instance exists.
        return this.jda == null ? "DISCONNECTED" : this.jda.getStatus().toString();
    }
}
