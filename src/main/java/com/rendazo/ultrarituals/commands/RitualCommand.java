/*
 * Handles the admin command that builds rituals through a per-player edit session. Create or edit
 * opens a session, and the set subcommands change fields on that session's Ritual. Save validates
 * it, persists it and registers each altar location as a box with the spawner manager; leave
 * discards it. Delete, list and reload act on stored rituals directly. Tab completion offers
 * subcommand names, ritual ids or MythicMobs mob names, filtered by the typed prefix.
 */
package com.rendazo.ultrarituals.commands;

import com.rendazo.ultrarituals.UltraRituals;
import com.rendazo.ultrarituals.ritual.Ritual;
import com.rendazo.ultrarituals.ritual.RitualBox;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The plugin registers this as the executor for the ultrarituals command, and it also serves tab
 * completion.
 */
public class RitualCommand implements CommandExecutor, TabCompleter {

    private final UltraRituals plugin;

    public RitualCommand(UltraRituals plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, so not even help or list runs without
        // ultrarituals.admin; returning true keeps Bukkit from printing the usage line.
        if (!sender.hasPermission("ultrarituals.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Console senders may run only list and reload; every other branch below uses player
        // without a null check and relies on this early return.
        Player player = sender instanceof Player p ? p : null;
        if (player == null && !args[0].equalsIgnoreCase("list") && !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage("Players only.");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "/ultrarituals create <name>");
                    return true;
                }
                // Only one ritual may be stored: with ritual "a" saved, create a opens a session
                // for that id again while create b is refused; with none stored any name passes.
                if (plugin.getRitualManager().getRituals().size() >= 1
                        && !plugin.getRitualManager().getRituals().containsKey(args[1])) {
                    sender.sendMessage(ChatColor.RED + "Maximum rituals reached (1/1). Delete the current one to create a new one.");
                    return true;
                }
                // This overload takes a bare id; edit uses the overload that takes an existing
                // Ritual.
                plugin.getEditSessionManager().startSession(player, args[1]);
                player.sendMessage(ChatColor.GREEN + "You have entered EDIT MODE for ritual: " + ChatColor.YELLOW
                        + args[1]);
                player.sendMessage(ChatColor.GRAY + "You can now place ANY block to define altars.");
                player.sendMessage(ChatColor.GRAY + "Recommended: " + ChatColor.YELLOW + "Trial Spawner"
                        + ChatColor.GRAY + " or " + ChatColor.YELLOW + "Respawn Anchor" + ChatColor.GRAY + ".");
            }

            case "setspawn" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You must be in edit mode (/ultrarituals create).");
                    return true;
                }
                // The session Ritual is changed in place; nothing reaches disk until save.
                Ritual sessionSpawn = plugin.getEditSessionManager().getSession(player);
                // The spawn point is the player's full current location, including facing
                // direction.
                sessionSpawn.setSpawnLocation(player.getLocation());
                player.sendMessage(ChatColor.GREEN + "BOSS spawn point established.");
            }

            case "setmob" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You must be in edit mode (/ultrarituals create).");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals setmob <mobname>");
                    return true;
                }
                Ritual sessionMob = plugin.getEditSessionManager().getSession(player);
                // The mob name is stored exactly as typed and is not checked here; only tab
                // completion suggests MythicMobs names.
                sessionMob.setMobName(args[1]);
                player.sendMessage(ChatColor.GREEN + "Ritual mob set to: " + ChatColor.YELLOW + args[1]);
            }

            case "save" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You are not editing any ritual.");
                    return true;
                }
                Ritual sessionSave = plugin.getEditSessionManager().getSession(player);

                // The checks run in this order, so a session missing both mob and spawn reports
                // only the missing mob.
                if (sessionSave.getMobName() == null) {
                    player.sendMessage(ChatColor.RED + "MOB is not defined (/ultrarituals setmob).");
                    return true;
                }
                if (sessionSave.getSpawnLocation() == null) {
                    player.sendMessage(ChatColor.RED + "SPAWN is not defined (/ultrarituals setspawn).");
                    return true;
                }
                if (sessionSave.getAltarLocations().isEmpty()) {
                    player.sendMessage(ChatColor.RED + "You must place at least one Altar.");
                    return true;
                }

                // The ritual is saved before its altars are registered under its id. Each box is
                // looked up again after registering, and its display is refreshed only when the
                // lookup finds it.
                plugin.getRitualManager().saveRitual(sessionSave);

                for (Location loc : sessionSave.getAltarLocations()) {
                    plugin.getSpawnerManager().registerBox(loc, sessionSave.getId());
                    RitualBox box = plugin.getSpawnerManager().getBox(loc);
                    if (box != null) {
                        plugin.getSpawnerManager().updateDisplay(box);
                    }
                }

                // Spawner data is written once after all altars are registered, and only then does
                // the player leave edit mode.
                plugin.getSpawnerManager().saveSpawners();
                plugin.getEditSessionManager().endSession(player);
                player.sendMessage(ChatColor.GREEN + "Ritual " + ChatColor.YELLOW + sessionSave.getId() + ChatColor.GREEN
                        + " saved successfully!");
            }

            case "edit" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals edit <ritual>");
                    return true;
                }
                String rEdit = args[1];
                Ritual editRitual = plugin.getRitualManager().getRitual(rEdit);
                if (editRitual == null) {
                    player.sendMessage(ChatColor.RED + "No ritual found with name '" + rEdit + "'.");
                    return true;
                }
                // The ritual lookup runs first, so an unknown name is reported even to a player
                // already in a session.
                if (plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You are already in edit mode. Use /ultrarituals save or /ultrarituals leave first.");
                    return true;
                }
                plugin.getEditSessionManager().startSession(player, editRitual);
                player.sendMessage(ChatColor.YELLOW + "====================");
                player.sendMessage(ChatColor.GREEN + "Edit mode started for: " + ChatColor.YELLOW + rEdit);
                player.sendMessage(ChatColor.GREEN + "You can add/remove altars, change mob, etc.");
                player.sendMessage(ChatColor.GREEN + "Use " + ChatColor.YELLOW + "/ultrarituals save" + ChatColor.GREEN
                        + " when finished.");
                player.sendMessage(ChatColor.YELLOW + "====================");
            }

            case "leave" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You are not in edit mode.");
                    return true;
                }
                // requestLeave gates the discard: a false result only asks the player to repeat
                // the command, and a later call returning true carries it out.
                if (plugin.getEditSessionManager().requestLeave(player)) {
                    // The id and the placed altar list are read while the session is still open,
                    // because endSession follows.
                    Ritual sessionRitual = plugin.getEditSessionManager().getSession(player);
                    String rId = sessionRitual.getId();

                    List<Location> placed = plugin.getEditSessionManager().getPlacedAltars(player);
                    if (placed != null) {
                        // Each altar placed during this session is unregistered and its block set
                        // to air, so edit-mode blocks do not remain in the world.
                        for (Location loc : placed) {
                            plugin.getSpawnerManager().unregisterBox(loc);
                            loc.getBlock().setType(Material.AIR);
                        }
                    }

                    plugin.getEditSessionManager().endSession(player);

                    // Restore the saved state if this ritual already exists on disk
                    File file = new File(plugin.getDataFolder(), "rituals/" + rId + ".yml");
                    // Same reload steps as reloadPlugin minus config and animations; for a ritual
                    // never saved, no reload happens.
                    if (file.exists()) {
                        plugin.getSpawnerManager().removeAllDisplays();
                        plugin.getRitualManager().loadRituals();
                        plugin.getSpawnerManager().loadSpawners();
                    }

                    player.sendMessage(ChatColor.YELLOW + "You have left editing without saving. All progress has been discarded.");
                } else {
                    player.sendMessage(ChatColor.RED + "Use /ultrarituals leave again to confirm (changes will be lost).");
                }
            }

            case "setcooldown" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You must be in edit mode.");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals setcooldown <seconds>");
                    return true;
                }
                try {
                    // parseInt accepts negative numbers, which pass to the session unchanged;
                    // non-numeric text or values beyond the int range throw NumberFormatException
                    // and only produce the error reply.
                    int cd = Integer.parseInt(args[1]);
                    plugin.getEditSessionManager().getSession(player).setCooldown(cd);
                    player.sendMessage(
                            ChatColor.GREEN + "Ritual cooldown set to: " + ChatColor.YELLOW + cd + "s");
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Please enter a valid number.");
                }
            }

            case "setdelay" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You must be in edit mode.");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals setdelay <seconds>");
                    return true;
                }
                try {
                    // Parsed the same way as setcooldown; the reply treats the value as seconds.
                    int delay = Integer.parseInt(args[1]);
                    plugin.getEditSessionManager().getSession(player).setSpawnDelay(delay);
                    player.sendMessage(
                            ChatColor.GREEN + "Ritual spawn delay set to: " + ChatColor.YELLOW + delay + "s");
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Please enter a valid number.");
                }
            }

            case "setname" -> {
                if (!plugin.getEditSessionManager().isInSession(player)) {
                    player.sendMessage(ChatColor.RED + "You must be in edit mode (/ultrarituals create).");
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals setname <name>");
                    return true;
                }
                Ritual sessionName = plugin.getEditSessionManager().getSession(player);
                StringBuilder sb = new StringBuilder();
                // Arguments from index 1 on are joined with single spaces and the trailing space
                // trimmed: setname &cFire Lord stores "&cFire Lord" raw, while the reply shows it
                // with the & colour codes translated.
                for (int i = 1; i < args.length; i++)
                    sb.append(args[i]).append(" ");
                String dName = sb.toString().trim();
                sessionName.setDisplayName(dName);
                player.sendMessage(ChatColor.GREEN + "Display name for " + ChatColor.YELLOW + sessionName.getId()
                        + ChatColor.GREEN + " set to: " + ChatColor.translateAlternateColorCodes('&', dName));
            }

            case "delete" -> {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "/ultrarituals delete <ritual>");
                    return true;
                }
                String rDelete = args[1];
                Ritual ritual = plugin.getRitualManager().getRitual(rDelete);
                if (ritual != null) {
                    // Altar blocks are cleared and unregistered while the ritual's altar list can
                    // still be read, before the ritual record itself is deleted.
                    for (Location loc : ritual.getAltarLocations()) {
                        plugin.getSpawnerManager().unregisterBox(loc);
                        loc.getBlock().setType(Material.AIR);
                    }
                    plugin.getRitualManager().deleteRitual(rDelete);
                    player.sendMessage(ChatColor.GREEN + "Ritual '" + rDelete + "' completely deleted.");
                } else {
                    player.sendMessage(ChatColor.RED + "Ritual not found.");
                }
            }

            case "list" -> {
                sender.sendMessage(ChatColor.GOLD + "--- Configured Rituals ---");
                if (plugin.getRitualManager().getRituals().isEmpty()) {
                    sender.sendMessage(ChatColor.GRAY + "No rituals created.");
                    // This break leaves the switch early so the empty-list message is not followed
                    // by the loop below.
                    break;
                }
                // The names shown are the keys of the ritual manager's map, in that map's
                // iteration order.
                for (String name : plugin.getRitualManager().getRituals().keySet()) {
                    sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.WHITE + name);
                }
            }

            case "reload" -> {
                plugin.reloadPlugin();
                sender.sendMessage(ChatColor.GREEN + "Plugin reloaded successfully!");
            }

            // Unknown subcommands show help; player is non-null here because console senders were
            // turned away for anything but list and reload.
            default -> sendHelp(player);
        }

        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- UltraRituals Commands ---");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals create <name>" + ChatColor.GRAY + " - Starts edit mode.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals setspawn" + ChatColor.GRAY + " - Defines Boss spawn.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals setmob <mob>" + ChatColor.GRAY + " - Defines Boss mob.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals setcooldown <sec>" + ChatColor.GRAY + " - Defines cooldown.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals setdelay <sec>" + ChatColor.GRAY + " - Defines spawn delay.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals setname <name>" + ChatColor.GRAY + " - Defines display name.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals save" + ChatColor.GRAY + " - Saves the ritual.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals leave" + ChatColor.GRAY + " - Leaves edit mode.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals delete <ritual>" + ChatColor.GRAY + " - Deletes a ritual.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals list" + ChatColor.GRAY + " - Lists rituals.");
        sender.sendMessage(ChatColor.YELLOW + "/ultrarituals reload" + ChatColor.GRAY + " - Reloads configs.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.add("create");
            completions.add("setspawn");
            completions.add("setmob");
            completions.add("setcooldown");
            completions.add("setdelay");
            completions.add("save");
            completions.add("leave");
            completions.add("setname");
            completions.add("delete");
            completions.add("list");
            completions.add("reload");
        } else if (args.length == 2) {
            // For the second argument, delete and edit suggest stored ritual ids and setmob
            // suggests MythicMobs mob names; other subcommands and any later argument get an empty
            // list.
            if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("edit")) {
                completions.addAll(plugin.getRitualManager().getRituals().keySet());
            } else if (args[0].equalsIgnoreCase("setmob")) {
                completions.addAll(MythicBukkit.inst().getMobManager().getMobNames());
            }
        }

        // Entries are kept only if their lowercase form starts with the lowercased last argument:
        // typing "se" leaves setspawn, setmob, setcooldown, setdelay and setname.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
