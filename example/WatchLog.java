/*
 * The caller's part, as a game-server plugin plays it: joins the library's classes and sets them
 * going against a valvino service (the stand-in in stubs/ will do).
 *
 *     java -cp target/classes example/WatchLog.java <service-url> <log-file> [key]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.logging.Logger;
import org.valvino.core.AlertResult;
import org.valvino.core.ConnectResult;
import org.valvino.core.EventMessage;
import org.valvino.core.LogWatcher;
import org.valvino.core.ServerInfo;
import org.valvino.core.TokenStore;
import org.valvino.core.ValvinoApiException;
import org.valvino.core.ValvinoConnection;
import org.valvino.core.ValvinoClient;
import org.valvino.core.ValvinoWorker;
import org.valvino.core.WebhookInfo;

public final class WatchLog {
    /** This example plays the host, so it names the server itself. */
    private static final ServerInfo SERVER = new ServerInfo("paper", "1.21.4", "0.1.0");

    /** Keeps the key in valvino-key.properties in the working folder, across runs. */
    private static final class PropertiesStore implements TokenStore {
        private final File file = new File("valvino-key.properties");
        private final Properties values = new Properties();

        PropertiesStore() throws IOException {
            if (!file.isFile()) return;
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
        }

        @Override
        public String get(String id) {
            return values.getProperty(id);
        }

        @Override
        public void put(String id, String value) {
            values.setProperty(id, value);
            save();
        }

        @Override
        public void remove(String id) {
            values.remove(id);
            save();
        }

        private void save() {
            try (OutputStream out = new FileOutputStream(file)) {
                values.store(out, "valvino API key");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/WatchLog.java"
                    + " <service-url> <log-file> [key]");
            System.exit(2);
        }
        ValvinoConnection connection =
                new ValvinoConnection(new ValvinoClient(args[0]), new PropertiesStore(), SERVER);
        ConnectResult result;
        try {
            result = args.length > 2 ? connection.authenticate(args[2]) : connection.reconnect();
        } catch (IOException e) {
            boolean refused = e instanceof ValvinoApiException && ((ValvinoApiException) e).isInvalidKey();
            System.out.println("Could not connect: " + e.getMessage()
                    + (refused ? " The key is not kept." : ""));
            System.exit(1);
            return;
        }
        System.out.println("Connected to " + result.serverName + "; events: " + result.events);
        for (WebhookInfo w : result.webhooks) {
            System.out.println("  webhook " + w.handle + " (" + w.kind + ", "
                    + (w.enabled ? "enabled" : "disabled") + ")");
        }
        if (result.events.contains("server_start")) {
            EventMessage start = new EventMessage("server_start", "Server started",
                    SERVER.software + " " + SERVER.version + " is up", "info")
                    .field("plugin", SERVER.pluginVersion).field("log", args[1])
                    .to(connection.webhookHandles());
            try {
                System.out.println("Start event reached " + connection.sendEvent(start) + " webhook(s)");
            } catch (IOException e) {
                System.out.println("Start event failed: " + e.getMessage());
            }
        }

        ValvinoWorker worker = new ValvinoWorker(Logger.getLogger("valvino"));
        LogWatcher watcher = new LogWatcher(new File(args[1]), block -> {
            if (!connection.allowAlert(block.summary, System.currentTimeMillis())) {
                System.out.println("Held back: " + block.summary);
                return;
            }
            worker.submit(() -> {
                try {
                    AlertResult alert = connection.sendAlert(block, connection.webhookHandles());
                    System.out.println("Alert " + alert.id + " x" + alert.occurrences
                            + (alert.isNew ? " (new): " : ": ") + block.summary);
                } catch (IOException e) {
                    System.out.println("Alert failed: " + e.getMessage());
                }
            });
        });
        watcher.poll();   // what the log already holds is history, not news
        worker.every(1000, watcher::poll);
        System.out.println("Watching " + args[1] + "; press Enter to stop.");
        System.in.read();
        worker.shutdown();
    }
}
