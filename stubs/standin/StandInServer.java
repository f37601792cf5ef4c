// Stand-in for a Minecraft server: one world, the plug-ins, their commands, events and scheduled tasks. It does
// the server's part and no more: no network, no clock; one tick() is one game tick.
package standin;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final StandInWorld world;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[CONSOLE] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private long currentTick;

    private record Registered(Listener listener, Method method) {}

    // Starts in the folder with the stand-in MythicMobs and PlaceholderAPI installed
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        this.world = new StandInWorld(this, "world", new File(folder, "world.yml"));
        world.load();
        install(new MythicBukkit(), "MythicMobs", List.of());
        install(new PlaceholderAPI(), "PlaceholderAPI", List.of());
    }

    // Loads the plug-in of the plugin.yml on the classpath as a server does: main class, commands, data folder
    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (Exception e) {
            throw new IllegalStateException("No plugin.yml on the classpath", e);
        }
        for (Object dependency : (List<?>) description.getOrDefault("depend", List.of())) {
            if (!plugins.containsKey(String.valueOf(dependency))) throw new IllegalStateException("Missing dependency " + dependency);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        List<String> commands = new ArrayList<>();
        ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(c -> commands.add(String.valueOf(c)));
        install(plugin, (String) description.get("name"), commands);
        return plugin;
    }

    private void install(JavaPlugin plugin, String name, List<String> commands) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, name, new File(folder, "plugins/" + name), logger, commands);
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    // Disables the plug-ins, last loaded first, and saves the world
    public void shutdown() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) loaded.get(i).onDisable();
        world.save();
    }

    public void print(String line) {
        out.println(line);
    }

    public StandInWorld getWorld() { return world; }

    // The player of that name, joining at 0 64 0 if new
    public StandInPlayer join(String name, boolean op) {
        return players.computeIfAbsent(name, n -> world.addEntity(new StandInPlayer(this, n, op, new Location(world, 0, 64, 0))));
    }

    public <T extends Event> T callEvent(T event) {
        // Handlers run in registration order, and the priority and ignoreCancelled values of
        // @EventHandler are never read; Bukkit sorts handlers by priority, runs MONITOR last and
        // skips ignoreCancelled handlers once the event is cancelled.
        for (Registered h : new ArrayList<>(handlers)) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                guard(() -> h.method.invoke(h.listener, event));
            }
        }
        return event;
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > currentTick) continue;
            guard(() -> task.runnable.run());
            if (task.period > 0) task.next += task.period;
            else task.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    // Runs plug-in code; what it throws is printed as a server prints it, and the server goes on
    private void guard(ReflectiveRunnable code) {
        try {
            code.run();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace(out);
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    private interface ReflectiveRunnable {
        void run() throws Exception;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            // An unknown command is only printed to the server output; Bukkit instead sends the
            // sender an unknown-command message.
            print(sender.getName() + " runs /" + commandLine);
            return false;
        }
        guard(() -> command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
        return true;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public Entity getEntity(UUID id) { return world.getEntity(id); }
    @Override public BlockData createBlockData(String data) { return StandInBlock.parse(data); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted, while Bukkit throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new StandInInventory(holder, size, title);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, in the unspecified order
        // of getDeclaredMethods; Bukkit also registers public handler methods inherited from
        // superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Registered(listener, method));
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 makes the task run once here, whereas Bukkit's scheduler turns a period of
        // 0 into 1 and repeats the task every tick.
        return schedule(task, delay, period);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        // Neither caller checks the plugin argument, while Bukkit throws
        // IllegalPluginAccessException when a disabled plugin schedules a task.
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }
}
