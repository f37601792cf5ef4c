// The start: the stand-in server's console. It starts the stand-in server in a folder (run/ by default), loads
// UltraRituals through plugin.yml, enables it, then reads lines from standard input (see the README) and disables
// the plug-in at "stop" or at the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class Console {
    private final StandInServer server;
    private final PrintStream out;
    private StandInPlayer player;

    public Console(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        this.server = new StandInServer(folder, out);
        server.loadPlugin();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println("> " + line);
            console.handle(line);
        }
        console.stop();
    }

    public void stop() {
        server.shutdown();
    }

    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "", "#" -> { }
                case "player" -> player = server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(line, 1));
                case "tab" -> out.println("completions: " + server.tabComplete(player, line.substring(line.indexOf('/') + 1)));
                case "tp" -> player.teleport(new Location(player.getWorld(), num(w[1]), num(w[2]), num(w[3])));
                case "hold" -> {
                    ItemStack item = new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    if (w.length > 3) {
                        ItemMeta meta = item.getItemMeta();
                        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', rest(line, 3)));
                        item.setItemMeta(meta);
                    }
                    player.getInventory().setItemInMainHand(item);
                }
                case "tag" -> {
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    ItemMeta meta = hand.getItemMeta();
                    meta.getPersistentDataContainer().set(NamespacedKey.fromString(w[1]), PersistentDataType.BOOLEAN, true);
                    hand.setItemMeta(meta);
                }
                case "place" -> player.place(coord(w[1]), coord(w[2]), coord(w[3]));
                case "break" -> player.breakBlock(coord(w[1]), coord(w[2]), coord(w[3]));
                case "use" -> player.use(coord(w[1]), coord(w[2]), coord(w[3]));
                case "sneak" -> player.setSneaking(w[1].equals("on"));
                case "click" -> {
                    boolean own = w[1].equals("inv");
                    int i = own ? 2 : 1;
                    player.click(own, Integer.parseInt(w[i]), w.length > i + 1 && w[i + 1].equals("right"));
                }
                case "tick" -> {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n; i++) server.tick();
                    Map<String, Integer> drawn = server.getWorld().takeParticles();
                    if (!drawn.isEmpty()) out.println("particles: " + drawn);
                }
                case "kill" -> kill(w[1]);
                case "unload" -> server.getWorld().unloadChunks();
                case "papi" -> out.println(PlaceholderAPI.setPlaceholders(player, rest(line, 1)));
                case "block" -> {
                    Block block = server.getWorld().getBlockAt(coord(w[1]), coord(w[2]), coord(w[3]));
                    out.println(block.getType() + " " + block.getBlockData().getAsString());
                }
                case "entities" -> {
                    for (StandInEntity e : server.getWorld().getEntities()) out.println(describe(e));
                }
                default -> {
                    if (line.trim().startsWith("/")) player.performCommand(line.trim().substring(1));
                    else out.println("unknown line: " + line);
                }
            }
        } catch (NullPointerException e) {
            out.println(player == null ? "no player yet: start with 'player NAME [op]'" : "error: " + e);
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
    }

    private void kill(String target) {
        for (StandInEntity e : server.getWorld().getEntities()) {
            if (e instanceof StandInEntity.Mob mob && (mob.getName().equals(target) || e.getUniqueId().toString().equals(target))) {
                player.kill(mob);
                return;
            }
        }
        out.println("no such entity: " + target);
    }

    private static String describe(StandInEntity e) {
        Location l = e.getLocation();
        String what = e instanceof StandInEntity.Mob mob ? mob.getName()
                : e instanceof ItemDisplay d ? String.valueOf(d.getItemStack())
                : e instanceof BlockDisplay d && d.getBlock() != null ? d.getBlock().getAsString() : "";
        return String.format("%s at %.1f %.1f %.1f %s %s", e.getType(), l.getX(), l.getY(), l.getZ(), what, e.getUniqueId());
    }

    private static String rest(String line, int words) {
        return line.trim().split("\\s+", words + 1)[words];
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static int coord(String s) {
        return Integer.parseInt(s);
    }
}
