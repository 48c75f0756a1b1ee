// Stand-in server (a whole game server is a host; this only stands in for it): worlds, players, console lines.
package standin;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

public class StandInServer extends Server {
    private static volatile StandInServer current;
    private final List<String> output = new ArrayList<>();
    private final BlockingQueue<FutureTask<?>> inbox = new LinkedBlockingQueue<>();
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Set<String> joined = ConcurrentHashMap.newKeySet();
    private final List<Plugin> enabled = new ArrayList<>();
    private volatile boolean running = true;

    /** A stand-in plug-in: enabled, with no code of its own. */
    public static class StandIn extends JavaPlugin {
    }

    private StandInServer(File folder) {
        super(folder);
    }

    /** Makes the worlds, registers the stand-in plug-ins, loads and enables the given ones, starts ticking. */
    public static StandInServer start(File serverFolder, File... plugins) {
        StandInServer s = new StandInServer(serverFolder);
        current = s;
        Bukkit.setServer(s);
        Claims.clear();
        s.worlds.put("world", new World("world", World.Environment.NORMAL));
        s.worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        s.mainThread = new Thread(s::loop, "Server thread");
        s.mainThread.start();
        s.sync(() -> s.boot(plugins));
        return s;
    }

    private Object boot(File[] files) throws Exception {
        // Every log record prints as "[LEVEL] [LoggerName] message".
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String text = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                say(r.getLevel() + "] [" + String.valueOf(r.getLoggerName()).replaceAll(".*\\.", ""),
                        text + (r.getThrown() == null ? "" : "\n" + trace(r.getThrown())));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        PluginManager pm = getPluginManager();
        for (String name : List.of("PlaceholderAPI", "Vault", "WorldGuard", "ProtectionStones", "Towny", "Residence",
                "GriefDefender", "GriefPrevention", "Lands")) {
            enable(pm.add(JavaPluginLoader.create(new PluginDescriptionFile(name, "1", StandIn.class.getName()), getClass().getClassLoader())));
        }
        getServicesManager().register(Economy.class, MemoryEconomy.INSTANCE, pm.getPlugin("Vault"), ServicePriority.Normal);
        List<Plugin> loaded = new ArrayList<>();
        for (File f : files) {
            try {
                loaded.add(pm.loadPlugin(f));
            } catch (Exception e) {
                severe("Could not load plugin " + f, e);
            }
        }
        // A plug-in waits for those it depends or softdepends on, unless none can go first.
        while (!loaded.isEmpty()) {
            Plugin next = loaded.stream().filter(p -> loaded.stream().noneMatch(o -> p.getDescription().getDepend().contains(o.getName())
                    || p.getDescription().getSoftDepend().contains(o.getName()))).findFirst().orElse(loaded.get(0));
            loaded.remove(next);
            enable(next);
        }
        return null;
    }

    private void enable(Plugin p) {
        enabled.add(0, p);
        getPluginManager().enablePlugin(p);
    }

    /** The main thread: sync() calls between ticks, 20 ticks a second. */
    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                FutureTask<?> task = inbox.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                } else {
                    next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
                    getScheduler().mainThreadHeartbeat();
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
        inbox.forEach(t -> t.cancel(false));
    }

    /** Runs the task on the main thread and returns its result (its exception is thrown here). */
    public <T> T sync(Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        if (isPrimaryThread()) {
            f.run();
        } else if (running) {
            inbox.add(f);
        } else {
            throw new IllegalStateException("The server has stopped");
        }
        try {
            return f.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One console line; returns when the main thread handled it (`wait N` sleeps here while the server ticks). */
    public void execute(String line) {
        String l = line.stripLeading();
        String[] w = l.split(" +");
        if (w[0].equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (w[0].equals("stop")) {
            stop();
        } else if (!l.isBlank() && !l.startsWith("#")) {
            sync(() -> {
                try {
                    handle(l, w);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    print("Cannot run '" + l + "': " + e.getMessage());
                }
                return null;
            });
        }
    }

    private void handle(String line, String[] w) {
        String cmd = line.substring(line.indexOf('/') + 1);
        if (line.startsWith("/") || w.length > 1 && w[1].startsWith("/") && !w[0].equals("tab")) {
            String[] words = cmd.split(" ");
            PluginCommand c = getPluginCommand(words[0]);
            if (c == null) {
                print("Unknown command: /" + cmd);
            } else {
                c.execute(line.startsWith("/") ? getConsoleSender() : online(w[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            return;
        }
        StandInPlayer p = w[0].matches("move|die|quit|perm|click") ? online(w[1]) : null;
        Location l = p == null ? null : p.getLocation();
        switch (w[0]) {
            case "tab" -> {
                String[] words = cmd.split(" ", -1);
                PluginCommand c = getPluginCommand(words[0]);
                CommandSender sender = w[1].startsWith("/") ? getConsoleSender() : online(w[1]);
                print("[tab] " + (c == null ? "" : String.join(", ", c.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)))));
            }
            case "join" -> {
                if (players.containsKey(w[1])) {
                    throw new IllegalArgumentException(w[1] + " is already online");
                }
                p = new StandInPlayer(w[1], !joined.add(w[1]), getWorld("world").getSpawnLocation());
                p.online = true;
                // Granted permissions outlast a quit, as a permissions plug-in keeps them.
                if (known.containsKey(w[1])) {
                    p.permissions.putAll(known.get(w[1]).permissions);
                }
                known.put(w[1], p);
                players.put(w[1], p);
                // The join event gets a null join message, where a real server passes its default
                // "joined the game" message.
                call(new PlayerJoinEvent(p, null));
            }
            case "move" -> {
                PlayerMoveEvent e = call(new PlayerMoveEvent(p, l, new Location(l.getWorld(), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), l.getYaw(), l.getPitch())));
                if (!e.isCancelled()) {
                    p.setLocation(e.getTo());
                }
            }
            case "die" -> {
                say(w[1], "died");
                l = p.getBedSpawnLocation();
                l = call(new PlayerRespawnEvent(p, l != null ? l : getWorld("world").getSpawnLocation(), l != null)).getRespawnLocation();
                p.setLocation(l);
                say(w[1], "respawned at " + StandInPlayer.where(l));
            }
            case "quit" -> {
                // The quit event gets a null quit message, where a real server passes its default
                // "left the game" message.
                call(new PlayerQuitEvent(p, null));
                p.online = false;
                p.open = null;
                players.remove(w[1]);
            }
            case "money" -> {
                MemoryEconomy e = MemoryEconomy.INSTANCE;
                if (w.length > 2) {
                    e.set(w[1], Double.parseDouble(w[2]));
                } else {
                    print("[economy] " + w[1] + " balance: " + e.format(e.getBalance(offline(w[1]))));
                }
            }
            case "perm" -> p.permissions.put(w[2].replaceFirst("^-", ""), !w[2].startsWith("-"));
            case "claim" -> Claims.add(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]));
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(offline(w[1]), line.split(" +", 3)[2]));
            case "click" -> {
                if (p.open == null) {
                    throw new IllegalArgumentException(w[1] + " has no open inventory");
                }
                say(w[1], call(new InventoryClickEvent(p.open, Integer.parseInt(w[2]))).isCancelled() ? "click cancelled" : "click allowed");
            }
            default -> print("Unknown console line: " + line);
        }
    }

    private <E extends Event> E call(E event) {
        getPluginManager().callEvent(event);
        return event;
    }

    private StandInPlayer online(String name) {
        if (!players.containsKey(name)) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return (StandInPlayer) players.get(name);
    }

    private StandInPlayer offline(String name) {
        return known.computeIfAbsent(name, n -> new StandInPlayer(n, false, getWorld("world").getSpawnLocation()));
    }

    /** Disables the plug-ins in reverse order, stops the threads, prints "[Server] stopped". */
    public synchronized void stop() {
        if (stopping) {
            return;
        }
        stopping = true;
        sync(() -> {
            enabled.forEach(getPluginManager()::disablePlugin);
            return running = false;
        });
        try {
            if (!isPrimaryThread()) {
                mainThread.join(5000);
            }
            getScheduler().shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("[Server] stopped");
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** A player by name, online or not; null if never seen. */
    public Player player(String name) {
        return known.get(name);
    }

    public World world(String name) {
        return getWorld(name);
    }

    /** Args: plug-in jars or folders; `--dir FOLDER` sets the server folder (default run/). */
    public static void main(String[] args) throws IOException {
        List<String> list = new ArrayList<>(List.of(args));
        int dir = list.indexOf("--dir");
        File folder = new File(dir < 0 ? "run" : list.remove(dir + 1));
        list.remove("--dir");
        StandInServer s = start(folder, list.stream().map(File::new).toArray(File[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !s.stopping && (line = in.readLine()) != null; ) {
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            s.execute(line);
        }
        s.stop();
        System.exit(0);
    }

    /** Prints one line to stdout and records it for output(). */
    public static void print(String line) {
        StandInServer s = current;
        if (s != null) {
            synchronized (s.output) {
                s.output.add(line);
            }
        }
        System.out.println(line);
    }

    /** "[WHO] text", one line per text line, colour codes stripped. */
    public static void say(String who, String text) {
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n", -1)) {
            print("[" + who + "] " + line);
        }
    }

    /** "[SEVERE] message" and the stack trace. */
    public static void severe(String message, Throwable t) {
        say("SEVERE", message + "\n" + trace(t));
    }

    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }
}
