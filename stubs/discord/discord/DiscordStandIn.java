// Stand-in for Discord on a loopback MockWebServer: REST and gateway; keeps what the bot sends, delivers a user's DMs.
package discord;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class DiscordStandIn extends Dispatcher implements AutoCloseable {
    private static final DataObject BOT = DataObject.empty().put("id", "100").put("username", "bda").put("bot", true);

    private final MockWebServer server = new MockWebServer();
    private final AtomicLong ids = new AtomicLong(1000);
    private final BlockingQueue<DataObject> gateway = new LinkedBlockingQueue<>();
    private final BlockingQueue<DataObject> messages = new LinkedBlockingQueue<>();
    private volatile WebSocket socket;

    public DiscordStandIn() throws IOException {
        this.server.setDispatcher(this);
        this.server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url() {
        return this.server.url("/").toString();
    }

    public DataObject awaitGateway() throws InterruptedException {
        return this.gateway.poll(10, TimeUnit.SECONDS);
    }

    public DataObject awaitMessage() throws InterruptedException {
        return this.messages.poll(3, TimeUnit.SECONDS);
    }

    public void deliver(String content) {
        send(0, "MESSAGE_CREATE", message("300", DataObject.empty().put("id", "200").put("username", "user"), content));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (request.getHeader("Upgrade") != null) {
            return new MockResponse().withWebSocketUpgrade(new Gateway());
        }
        // Gives back the same bot user whatever token is sent, whereas Discord answers 401 to an
        // invalid token.
        if (path.equals("/users/@me")) return new MockResponse().setBody(BOT.toString());
        if (request.getMethod().equals("POST") && path.matches("/channels/\\d+/messages")) {
            String content = DataObject.fromJson(request.getBody().readUtf8()).getString("content");
            DataObject message = message(path.split("/")[2], BOT, content);
            this.messages.add(message);
            return new MockResponse().setBody(message.toString());
        }
        // Every other route gets 404 here, whereas Discord serves many more REST routes.
        return new MockResponse().setResponseCode(404);
    }

    private DataObject message(String channel, DataObject author, String content) {
        return DataObject.empty().put("id", String.valueOf(this.ids.incrementAndGet())).put("channel_id", channel)
                .put("author", author).put("content", content).put("type", 0)
                .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty());
    }

    private synchronized void send(int op, String type, DataObject data) {
        this.socket.send(DataObject.empty().put("op", op).put("t", type).put("d", data)
                .put("s", type == null ? null : this.ids.incrementAndGet()).toString());
    }

    @Override
    public void close() throws IOException {
        this.server.shutdown();
    }

    private final class Gateway extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            send(10, null, DataObject.empty().put("heartbeat_interval", 45000));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            DataObject payload = DataObject.fromJson(text);
            if (payload.getInt("op") == 1) {
                send(11, null, null);
                return;
            }
            gateway.add(payload);
            if (payload.getInt("op") == 2) {
                // This READY holds only the user, empty guild and DM lists and a session id,
                // whereas Discord's READY carries more fields.
                send(0, "READY", DataObject.empty().put("user", BOT).put("guilds", DataArray.empty())
                        .put("private_channels", DataArray.empty()).put("session_id", "session-" + ids.get()));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }
}
