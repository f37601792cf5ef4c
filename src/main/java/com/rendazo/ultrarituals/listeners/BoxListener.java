/*
 * Handles placing, breaking and right-clicking altar blocks that the spawner manager tracks as
 * ritual boxes, and drives the chest-style menus used to configure them. A placement during an
 * edit session adds the block to that session's ritual, up to two altars; outside a session, only
 * a marked trial spawner item registers an altar, with no ritual yet. Right-clicking an altar
 * either opens its config menu or takes an offering: it checks the ritual's boss and cooldown
 * state, consumes one matching item, then either starts a cinematic insertion or activates the
 * altar at once. Each menu is tagged with a private holder type that carries the box (and, for
 * animations, a mode number), and the click handler dispatches on that type, changes the box,
 * saves, and reopens the config menu to redraw it. Button slots are read from the GUI config both
 * when drawing and when handling clicks, so the same keys must be used in both places.
 */
package com.rendazo.ultrarituals.listeners;

import com.rendazo.ultrarituals.UltraRituals;
import com.rendazo.ultrarituals.config.ConfigManager;
import com.rendazo.ultrarituals.ritual.Ritual;
import com.rendazo.ultrarituals.ritual.RitualBox;

import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BoxListener implements Listener {

    /**
     * The plugin is this listener's only field; all altar, ritual and session state is read and
     * written through the plugin's managers.
     */
    private final UltraRituals plugin;

    public BoxListener(UltraRituals plugin) {
        this.plugin = plugin;
    }

    /**
     * Two paths: a player in an edit session turns any placed block into an altar of the session's
     * ritual, while other players only create an unassigned altar when placing a trial spawner
     * item that carries the box key in its persistent data.
     */
    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (plugin.getEditSessionManager().isInSession(player)) {
            Ritual session = plugin.getEditSessionManager().getSession(player);
            // The cap is checked before registerBox so that a cancelled placement never leaves a
            // box registered at that location.
            if (session.getAltars().size() >= 2) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Maximum altars reached for this ritual (2/2).");
                return;
            }

            // The box is registered under the session's ritual id, then read back from the manager
            // to get the RitualBox object it created.
            plugin.getSpawnerManager().registerBox(event.getBlock().getLocation(), session.getId());

            RitualBox box = plugin.getSpawnerManager().getBox(event.getBlock().getLocation());
            // Only a box that was read back is added to the ritual and recorded as placed in the
            // session; the message and menu below run either way.
            if (box != null) {
                session.addAltar(box);
                plugin.getEditSessionManager().addPlacedAltar(player, event.getBlock().getLocation());
            }

            player.sendMessage(ChatColor.GREEN + "Altar added to ritual " + ChatColor.YELLOW + session.getId()
                    + ChatColor.GREEN + "!");
            // Opening the config menu right away lets the editor set the new altar up; the return
            // keeps session placements out of the trial spawner path below.
            openConfigMenu(player, box);
            return;
        }

        ItemStack item = event.getItemInHand();
        // hasItemMeta is checked first so getItemMeta is only read for an item that has meta.
        if (item.getType() == Material.TRIAL_SPAWNER && item.hasItemMeta()) {
            if (item.getItemMeta().getPersistentDataContainer().has(plugin.getSpawnerManager().getBoxKey(),
                    PersistentDataType.BOOLEAN)) {
                // A null ritual id registers the altar unassigned; onInteract answers
                // "altar_not_configured" until a ritual and a required item are set through the
                // menus.
                plugin.getSpawnerManager().registerBox(event.getBlock().getLocation(), null);
                event.getPlayer().sendMessage(plugin.getConfigManager().getMessage("altar_placed"));
            }
        }
    }

    /**
     * An altar assigned to a ritual may only be broken by a player editing that same ritual; every
     * other break, including blocks that are not altars and unassigned altars, calls unregisterBox
     * on the location and is allowed.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        RitualBox box = plugin.getSpawnerManager().getBox(event.getBlock().getLocation());
        if (box != null && box.getRitualId() != null) {
            Player player = event.getPlayer();
            if (plugin.getEditSessionManager().isInSession(player)) {
                Ritual session = plugin.getEditSessionManager().getSession(player);
                // Being in an edit session is not enough: the session's ritual id must equal the
                // box's, so editing ritual A cannot remove an altar of ritual B.
                if (session.getId().equals(box.getRitualId())) {
                    plugin.getSpawnerManager().unregisterBox(event.getBlock().getLocation());
                    player.sendMessage(ChatColor.YELLOW + "Altar removed from ritual " + box.getRitualId() + ".");
                    return;
                }
            }

            // Cancelling keeps the block in place, and the messages name the owning ritual and the
            // command to edit it.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "This altar belongs to ritual '" + box.getRitualId() + "'.");
            player.sendMessage(ChatColor.RED + "Use /ultrarituals edit " + box.getRitualId() + " to modify it.");
            return;
        }
        plugin.getSpawnerManager().unregisterBox(event.getBlock().getLocation());
    }

    /**
     * Right-clicks on registered altars are taken over; the checks run in order (menu access,
     * configuration, boss, cooldown, busy altar, item match) and the first that fails sends its
     * message and stops.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
            return;
        // Bukkit fires this event once per hand; ignoring the off hand keeps one click from being
        // handled twice.
        if (event.getHand() == EquipmentSlot.OFF_HAND)
            return;
        Block block = event.getClickedBlock();
        if (block == null)
            return;

        RitualBox box = plugin.getSpawnerManager().getBox(block.getLocation());
        if (box == null)
            return;

        // The event is cancelled for every altar click so the block's own right-click behaviour
        // never runs, even when the offering is refused.
        event.setCancelled(true);
        Player player = event.getPlayer();

        // Sneaking admins open the menu, and so does any player in an edit session, whether or not
        // they sneak or hold the permission.
        if ((player.isSneaking() && player.hasPermission("ultrarituals.admin"))
                || plugin.getEditSessionManager().isInSession(player)) {
            openConfigMenu(player, box);
            return;
        }

        // An altar takes offerings only once it has both a ritual id and a required item.
        if (box.getRitualId() == null || box.getRequiredItem() == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("altar_not_configured"));
            return;
        }

        // If the ritual id does not match a loaded ritual, the boss and cooldown checks are
        // skipped and the offering can still go ahead.
        Ritual ritual = plugin.getRitualManager().getRitual(box.getRitualId());
        if (ritual != null) {
            if (ritual.isBossAlive()) {
                player.sendMessage(plugin.getConfigManager().getMessage("boss_alive"));
                return;
            }
            if (ritual.isOnCooldown()) {
                // Whole seconds left, truncated by integer division: a cooldown ending 12,900 ms
                // from now reports 12.
                long remaining = (ritual.getCooldownUntil() - System.currentTimeMillis()) / 1000;
                player.sendMessage(
                        plugin.getConfigManager().getMessage("ritual_cooldown").replace("%time%", String.valueOf(remaining)));
                return;
            }
        }

        // An altar that is activated or still mid-insertion refuses a second offering.
        if (box.isActivated() || box.isInserting()) {
            player.sendMessage(plugin.getConfigManager().getMessage("altar_already_activated"));
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        // The main-hand item must match the required item apart from amount; one item is taken
        // from the held stack.
        if (isSimilar(hand, box.getRequiredItem())) {
            hand.setAmount(hand.getAmount() - 1);

            // The cinematic branch only starts the insertion state (flag, tick counter reset to 0,
            // activator) and plays a chime; it does not activate, save or check the ritual here.
            if (box.isUseCinematic()) {
                box.setInserting(true);
                box.setInsertTicks(0);
                box.setLastActivator(player);
                player.getWorld().playSound(box.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1f);
            } else {
                // The order matters: the flag is set before the display, spawner state and save,
                // and checkRitual runs last so it sees this altar as activated.
                box.setActivated(true);
                box.setLastActivator(player);
                plugin.getSpawnerManager().playActivationEffect(box);
                plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().setSpawnerActive(box.getLocation(), true);
                plugin.getSpawnerManager().saveSpawners();
                plugin.getSpawnerManager().checkRitual(box.getRitualId(), player);
            }

            // Altars still inserting count as active, so a cinematic offering is counted at once;
            // for a ritual with two altars, one already activated and this one inserting, the
            // message reads 2 of 2. With no ritual found, both counts stay 0.
            Ritual rit = plugin.getRitualManager().getRitual(box.getRitualId());
            int total = 0;
            int active = 0;
            if (rit != null) {
                total = rit.getAltars().size();
                for (RitualBox b : rit.getAltars()) {
                    if (b.isActivated() || b.isInserting())
                        active++;
                }
            }

            player.sendMessage(plugin.getConfigManager().getMessage("offering_accepted")
                    .replace("%active_altars%", String.valueOf(active))
                    .replace("%total_altars%", String.valueOf(total)));

            // Activation messages are broadcast only when the ritual was found.
            if (rit != null) {
                plugin.getSpawnerManager().broadcastMessageSet(rit,
                        rit.getAltarActivationMessages(), player);
            }

        } else {
            sendOfferingRequiredMessage(player, box.getRequiredItem());
        }
    }

    /**
     * Sends the "offering_required" message with the item's name as a hover-able part that shows
     * its name and lore as a tooltip.
     */
    private void sendOfferingRequiredMessage(Player player, ItemStack item) {
        String fullMessage = plugin.getConfigManager().getMessage("offering_required");
        int index = fullMessage.indexOf("%item%");

        // Without the placeholder there is nothing to attach a tooltip to, so the message is sent
        // as plain text.
        if (index == -1) {
            player.sendMessage(fullMessage.replace("%item%", getDisplayName(item)));
            return;
        }

        // Only the first "%item%" is split out; any later occurrence stays literal inside the text
        // after it.
        String before = fullMessage.substring(0, index);
        String after = fullMessage.substring(index + "%item%".length());

        // The text before and after is converted from legacy § color codes into components so its
        // formatting survives.
        net.md_5.bungee.api.chat.TextComponent component = new net.md_5.bungee.api.chat.TextComponent("");
        for (net.md_5.bungee.api.chat.BaseComponent bc : net.md_5.bungee.api.chat.TextComponent.fromLegacyText(before)) {
            component.addExtra(bc);
        }

        net.md_5.bungee.api.chat.TextComponent itemPartComponent = new net.md_5.bungee.api.chat.TextComponent("");
        for (net.md_5.bungee.api.chat.BaseComponent bc : net.md_5.bungee.api.chat.TextComponent
                .fromLegacyText(getDisplayName(item))) {
            itemPartComponent.addExtra(bc);
        }

        // The tooltip starts with the display name and then adds each lore line after a newline;
        // FormatRetention.NONE keeps one part's formatting from carrying into the next.
        net.md_5.bungee.api.chat.ComponentBuilder hb = new net.md_5.bungee.api.chat.ComponentBuilder("");
        hb.append(net.md_5.bungee.api.chat.TextComponent.fromLegacyText(getDisplayName(item)),
                net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE);

        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            for (String line : item.getItemMeta().getLore()) {
                hb.append("\n", net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE);
                hb.append(net.md_5.bungee.api.chat.TextComponent.fromLegacyText(line),
                        net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention.NONE);
            }
        }

        // The hover event is set on the item-name component only, so the tooltip appears just over
        // the name.
        itemPartComponent.setHoverEvent(
                new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.hover.content.Text(hb.create())));

        component.addExtra(itemPartComponent);

        for (net.md_5.bungee.api.chat.BaseComponent bc : net.md_5.bungee.api.chat.TextComponent.fromLegacyText(after)) {
            component.addExtra(bc);
        }

        player.spigot().sendMessage(component);
    }

    /**
     * Null-guarded wrapper: Bukkit's isSimilar compares type and meta but not amount, so a stack
     * of 5 matches a required single item.
     */
    private boolean isSimilar(ItemStack s1, ItemStack s2) {
        if (s1 == null || s2 == null)
            return false;
        return s1.isSimilar(s2);
    }

    /**
     * Falls back to the material's enum name, such as DIAMOND, when the item has no custom display
     * name.
     */
    private String getDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            return item.getItemMeta().getDisplayName();
        return item.getType().name();
    }

    /**
     * Builds the config menu from the "config" GUI section: size is rows times 9, it is
     * pre-filled, then each button is fetched by key, its lore placeholders are replaced with the
     * box's current values, and it is put at its configured slot.
     */
    private void openConfigMenu(Player player, RitualBox box) {
        ConfigManager cfg = plugin.getConfigManager();
        Inventory gui = plugin.getServer().createInventory(new ConfigHolder(box), cfg.getGuiRows("config") * 9,
                cfg.getGuiTitle("config"));
        cfg.fillInventory(gui, "config");

        ItemStack itemReq = cfg.getGuiItem("config.required_item");
        // With a required item set, a clone of that item is shown in the button slot, renamed and
        // given the button's lore, so the menu shows the real item without changing the box's
        // copy.
        if (box.getRequiredItem() != null) {
            ItemStack visual = box.getRequiredItem().clone();
            ItemMeta visualMeta = visual.getItemMeta();
            ItemMeta buttonMeta = itemReq.getItemMeta();

            // If either item lacks meta, the plain configured button is shown instead of the
            // clone.
            if (visualMeta != null && buttonMeta != null) {
                visualMeta.setDisplayName(buttonMeta.getDisplayName());
                if (buttonMeta.hasLore()) {
                    visualMeta.setLore(buttonMeta.getLore().stream()
                            .map(s -> s.replace("%item%", getDisplayName(box.getRequiredItem())))
                            .collect(Collectors.toList()));
                }
                visual.setItemMeta(visualMeta);
                itemReq = visual;
            }
        } else {
            // With no required item, the button's "%item%" placeholder reads None.
            ItemMeta iMeta = itemReq.getItemMeta();
            if (iMeta != null && iMeta.hasLore()) {
                iMeta.setLore(iMeta.getLore().stream().map(s -> s.replace("%item%", "None")).collect(Collectors.toList()));
                itemReq.setItemMeta(iMeta);
            }
        }
        gui.setItem(cfg.getGuiConfig().getInt("config.required_item.slot"), itemReq);

        ItemStack waitAnimBtn = cfg.getGuiItem("config.waiting_animation");
        ItemMeta waMeta = waitAnimBtn.getItemMeta();
        if (waMeta != null && waMeta.hasLore()) {
            // A null animation id, or "none" in any letter case, is shown as None; the same rule
            // is used for the activation, summoning and idle buttons below.
            waMeta.setLore(waMeta.getLore().stream()
                    .map(s -> s.replace("%animation%",
                            box.getWaitingAnimationId() != null && !box.getWaitingAnimationId().equalsIgnoreCase("none")
                                    ? box.getWaitingAnimationId()
                                    : "None"))
                    .collect(Collectors.toList()));
        }
        waitAnimBtn.setItemMeta(waMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.waiting_animation.slot"), waitAnimBtn);

        ItemStack actAnimBtn = cfg.getGuiItem("config.activation_animation");
        ItemMeta aaMeta = actAnimBtn.getItemMeta();
        if (aaMeta != null && aaMeta.hasLore()) {
            aaMeta.setLore(aaMeta.getLore().stream()
                    .map(s -> s.replace("%animation%",
                            box.getActivationAnimationId() != null
                                    && !box.getActivationAnimationId().equalsIgnoreCase("none")
                                            ? box.getActivationAnimationId()
                                            : "None"))
                    .collect(Collectors.toList()));
        }
        actAnimBtn.setItemMeta(aaMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.activation_animation.slot"), actAnimBtn);

        ItemStack summAnimBtn = cfg.getGuiItem("config.summoning_animation");
        ItemMeta saMeta = summAnimBtn.getItemMeta();
        if (saMeta != null && saMeta.hasLore()) {
            saMeta.setLore(saMeta.getLore().stream()
                    .map(s -> s.replace("%animation%",
                            box.getSummoningAnimationId() != null
                                    && !box.getSummoningAnimationId().equalsIgnoreCase("none")
                                            ? box.getSummoningAnimationId()
                                            : "None"))
                    .collect(Collectors.toList()));
        }
        summAnimBtn.setItemMeta(saMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.summoning_animation.slot"), summAnimBtn);

        ItemStack idleAnimBtn = cfg.getGuiItem("config.idle_animation");
        ItemMeta idMeta = idleAnimBtn.getItemMeta();
        if (idMeta != null && idMeta.hasLore()) {
            idMeta.setLore(idMeta.getLore().stream()
                    .map(s -> s.replace("%animation%",
                            box.getIdleAnimationId() != null && !box.getIdleAnimationId().equalsIgnoreCase("none")
                                    ? box.getIdleAnimationId()
                                    : "None"))
                    .collect(Collectors.toList()));
        }
        idleAnimBtn.setItemMeta(idMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.idle_animation.slot"), idleAnimBtn);

        ItemStack ritualBtn = cfg.getGuiItem("config.ritual_selector");
        ItemMeta rsMeta = ritualBtn.getItemMeta();
        if (rsMeta != null && rsMeta.hasLore()) {
            // An unassigned altar shows None for "%ritual%".
            rsMeta.setLore(rsMeta.getLore().stream()
                    .map(s -> s.replace("%ritual%", box.getRitualId() != null ? box.getRitualId() : "None"))
                    .collect(Collectors.toList()));
        }
        ritualBtn.setItemMeta(rsMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.ritual_selector.slot"), ritualBtn);

        ItemStack scaleBtn = cfg.getGuiItem("config.item_scale");
        ItemMeta scMeta = scaleBtn.getItemMeta();
        if (scMeta.hasLore()) {
            scMeta.setLore(scMeta.getLore().stream()
                    .map(s -> s.replace("%scale%", String.format("%.2f", box.getDisplayScale())))
                    .collect(Collectors.toList()));
        }
        scaleBtn.setItemMeta(scMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.item_scale.slot"), scaleBtn);

        ItemStack heightBtn = cfg.getGuiItem("config.item_height");
        ItemMeta hMeta = heightBtn.getItemMeta();
        if (hMeta.hasLore()) {
            hMeta.setLore(hMeta.getLore().stream()
                    .map(s -> s.replace("%height%", String.format("%.2f", box.getDisplayYOffset())))
                    .collect(Collectors.toList()));
        }
        heightBtn.setItemMeta(hMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.item_height.slot"), heightBtn);

        ItemStack lightBtn = cfg.getGuiItem("config.light_level");
        ItemMeta lMeta = lightBtn.getItemMeta();
        if (lMeta.hasLore()) {
            // Light level is shown as an integer from 0 to 15, the range the click handler keeps.
            lMeta.setLore(lMeta.getLore().stream().map(s -> s.replace("%light%", String.valueOf(box.getLightLevel())))
                    .collect(Collectors.toList()));
        }
        lightBtn.setItemMeta(lMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.light_level.slot"), lightBtn);

        ItemStack cinBtn = cfg.getGuiItem("config.cinematic_toggle");
        ItemMeta cMeta = cinBtn.getItemMeta();
        if (cMeta.hasLore()) {
            // Status text carries its own § color codes: green for enabled, red for disabled.
            cMeta.setLore(cMeta.getLore().stream()
                    .map(s -> s.replace("%status%",
                            box.isUseCinematic() ? "§aEnabled" : "§cDisabled"))
                    .collect(Collectors.toList()));
        }
        cinBtn.setItemMeta(cMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.cinematic_toggle.slot"), cinBtn);

        ItemStack partBtn = cfg.getGuiItem("config.particles_toggle");
        ItemMeta pMeta = partBtn.getItemMeta();
        if (pMeta.hasLore()) {
            pMeta.setLore(pMeta.getLore().stream()
                    .map(s -> s.replace("%status%",
                            box.isShowParticles() ? "§aEnabled" : "§cDisabled"))
                    .collect(Collectors.toList()));
        }
        partBtn.setItemMeta(pMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.particles_toggle.slot"), partBtn);

        ItemStack floatBtn = cfg.getGuiItem("config.stay_floating_toggle");
        ItemMeta fMeta = floatBtn.getItemMeta();
        if (fMeta != null && fMeta.hasLore()) {
            String modeStr = "§7Unknown";
            // Mode names are matched exactly and in upper case; any other value shows Unknown.
            switch (box.getActivationMode()) {
                case "DROP":
                    modeStr = "§eDrop (Inside)";
                    break;
                case "FLOAT":
                    modeStr = "§bStay Floating";
                    break;
                case "HIDE":
                    modeStr = "§cHide Item";
                    break;
            }

            // modeStr is reassigned above, so a final copy is needed for the lambda to capture it.
            final String finalModeStr = modeStr;
            fMeta.setLore(fMeta.getLore().stream()
                    .map(s -> s.replace("%status%", finalModeStr))
                    .collect(Collectors.toList()));
        }
        floatBtn.setItemMeta(fMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.stay_floating_toggle.slot"), floatBtn);

        ItemStack idleItemBtn = cfg.getGuiItem("config.idle_item_toggle");
        ItemMeta iiMeta = idleItemBtn.getItemMeta();
        if (iiMeta != null && iiMeta.hasLore()) {
            // The idle item status shows Visible or Hidden instead of Enabled or Disabled.
            iiMeta.setLore(iiMeta.getLore().stream()
                    .map(s -> s.replace("%status%",
                            box.isShowIdleItem() ? "§aVisible" : "§cHidden"))
                    .collect(Collectors.toList()));
        }
        idleItemBtn.setItemMeta(iiMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.idle_item_toggle.slot"), idleItemBtn);

        ItemStack rotBtn = cfg.getGuiItem("config.rotation_speed");
        ItemMeta rotMeta = rotBtn.getItemMeta();
        if (rotMeta != null && rotMeta.hasLore()) {
            // Rotation speed is shown with one decimal, matching its 0.5 step; oscillation below
            // uses two decimals for its 0.01 step.
            rotMeta.setLore(rotMeta.getLore().stream()
                    .map(s -> s.replace("%speed%", String.format("%.1f", box.getRotationSpeed())))
                    .collect(Collectors.toList()));
        }
        rotBtn.setItemMeta(rotMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.rotation_speed.slot"), rotBtn);

        ItemStack oscBtn = cfg.getGuiItem("config.oscillation_speed");
        ItemMeta oscMeta = oscBtn.getItemMeta();
        if (oscMeta != null && oscMeta.hasLore()) {
            oscMeta.setLore(oscMeta.getLore().stream()
                    .map(s -> s.replace("%speed%", String.format("%.2f", box.getOscillationSpeed())))
                    .collect(Collectors.toList()));
        }
        oscBtn.setItemMeta(oscMeta);
        gui.setItem(cfg.getGuiConfig().getInt("config.oscillation_speed.slot"), oscBtn);

        // The menu is opened only after every button is placed, so the player always sees the full
        // set of current values.
        player.openInventory(gui);
    }

    /**
     * Handles clicks in the three menus, told apart by the type of the top inventory's holder;
     * every value change saves the spawners and reopens the config menu to redraw its lore.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        ConfigManager cfg = plugin.getConfigManager();
        // Clicks outside any inventory window have no clicked inventory and are ignored before any
        // cancelling.
        if (event.getClickedInventory() == null)
            return;

        // This is the slot index within the clicked inventory, compared with slot numbers from the
        // GUI config.
        int slot = event.getSlot();

        if (holder instanceof ConfigHolder) {
            // Every click while the config menu is open is cancelled, in both the menu and the
            // player's inventory, so no items move.
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            RitualBox box = ((ConfigHolder) holder).getBox();

            // Clicking an item in one's own inventory makes it the required item: a clone with
            // amount 1 is stored, and the player's stack is left as it is.
            if (event.getClickedInventory().equals(player.getInventory())) {
                ItemStack clicked = event.getCurrentItem();
                if (clicked != null && clicked.getType() != Material.AIR) {
                    ItemStack req = clicked.clone();
                    req.setAmount(1);
                    box.setRequiredItem(req);
                    plugin.getSpawnerManager().updateDisplay(box);
                    plugin.getSpawnerManager().saveSpawners();
                    player.sendMessage(plugin.getConfigManager().getMessage("item_req_set"));
                    openConfigMenu(player, box);
                }
                return;
            }

            // Animations
            if (slot == cfg.getGuiConfig().getInt("config.waiting_animation.slot")) {
                openAnimationSelector(player, box, 0); // 0: Waiting
            } else if (slot == cfg.getGuiConfig().getInt("config.activation_animation.slot")) {
                openAnimationSelector(player, box, 1); // 1: Activation
            } else if (slot == cfg.getGuiConfig().getInt("config.summoning_animation.slot")) {
                openAnimationSelector(player, box, 3); // 3: Summoning
            } else if (slot == cfg.getGuiConfig().getInt("config.idle_animation.slot")) {
                openAnimationSelector(player, box, 2); // 2: Idle
            } else if (slot == cfg.getGuiConfig().getInt("config.ritual_selector.slot")) {
                openRitualSelector(player, box);
            }

            else if (slot == cfg.getGuiConfig().getInt("config.item_scale.slot")) {
                // Left click adds 0.1 and any other click subtracts 0.1, kept between 0.1 and 3.0;
                // from 2.95 a left click gives 3.05, which is cut to 3.0.
                double scale = box.getDisplayScale();
                scale += (event.isLeftClick() ? 0.1 : -0.1);
                if (scale < 0.1)
                    scale = 0.1;
                if (scale > 3.0)
                    scale = 3.0;
                box.setDisplayScale(scale);
                plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            } else if (slot == cfg.getGuiConfig().getInt("config.item_height.slot")) {
                // Height steps by 0.1 the same way but has no bounds, so it can go below zero.
                double height = box.getDisplayYOffset();
                height += (event.isLeftClick() ? 0.1 : -0.1);
                box.setDisplayYOffset(height);
                plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            } else if (slot == cfg.getGuiConfig().getInt("config.light_level.slot")) {
                // Light steps by 1 within the block light range 0 to 15; the display is refreshed
                // only while the altar is activated.
                int light = box.getLightLevel();
                light += (event.isLeftClick() ? 1 : -1);
                if (light < 0)
                    light = 0;
                if (light > 15)
                    light = 15;
                box.setLightLevel(light);
                if (box.isActivated())
                    plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

            // Toggles
            else if (slot == cfg.getGuiConfig().getInt("config.cinematic_toggle.slot")) {
                // The cinematic and particle toggles only flip and save; they do not refresh the
                // display.
                box.setUseCinematic(!box.isUseCinematic());
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            } else if (slot == cfg.getGuiConfig().getInt("config.particles_toggle.slot")) {
                box.setShowParticles(!box.isShowParticles());
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

            // Stay Floating Toggle (Cycle: DROP -> FLOAT -> HIDE)
            else if (slot == cfg.getGuiConfig().getInt("config.stay_floating_toggle.slot")) {
                // Any mode other than DROP or FLOAT, including an unknown one, moves to DROP.
                String current = box.getActivationMode();
                if ("DROP".equals(current)) {
                    box.setActivationMode("FLOAT");
                } else if ("FLOAT".equals(current)) {
                    box.setActivationMode("HIDE");
                } else {
                    box.setActivationMode("DROP");
                }
                plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

            // Idle Item Toggle
            else if (slot == cfg.getGuiConfig().getInt("config.idle_item_toggle.slot")) {
                box.setShowIdleItem(!box.isShowIdleItem());
                plugin.getSpawnerManager().updateDisplay(box);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

            // Rotation Speed
            else if (slot == cfg.getGuiConfig().getInt("config.rotation_speed.slot")) {
                // Rotation steps by 0.5 within -50 to 50, so negative speeds are allowed; the
                // display is not refreshed.
                double speed = box.getRotationSpeed();
                speed += (event.isLeftClick() ? 0.5 : -0.5);
                if (speed < -50.0)
                    speed = -50.0;
                if (speed > 50.0)
                    speed = 50.0;

                box.setRotationSpeed(speed);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

            // Oscillation Speed
            else if (slot == cfg.getGuiConfig().getInt("config.oscillation_speed.slot")) {
                // Oscillation steps by 0.01 within 0 to 1; from 0.005 a right click gives -0.005,
                // which is raised to 0.0.
                double speed = box.getOscillationSpeed();
                speed += (event.isLeftClick() ? 0.01 : -0.01);
                if (speed < 0.0)
                    speed = 0.0;
                if (speed > 1.0)
                    speed = 1.0;

                box.setOscillationSpeed(speed);
                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }

        } else if (holder instanceof RitualSelectorHolder) {
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            RitualBox box = ((RitualSelectorHolder) holder).getBox();
            ItemStack clicked = event.getCurrentItem();
            // Only items in the menu itself, with meta and a name other than a single space, are
            // taken as picks.
            if (clicked != null && !event.getClickedInventory().equals(player.getInventory()) && clicked.hasItemMeta() && !clicked.getItemMeta().getDisplayName().equals(" ")) {
                // The ritual id comes back from the paper's name by stripping the color that
                // openRitualSelector added, so that name must stay the bare id plus one color
                // code.
                String id = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                plugin.getSpawnerManager().assignRitualToBox(box, id);
                player.sendMessage(ChatColor.GREEN + "Ritual '" + ChatColor.YELLOW + id + ChatColor.GREEN + "' asignado.");
                openConfigMenu(player, box);
            }
        } else if (holder instanceof AnimationSelectorHolder) {
            event.setCancelled(true);
            Player player = (Player) event.getWhoClicked();
            RitualBox box = ((AnimationSelectorHolder) holder).getBox();
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && !event.getClickedInventory().equals(player.getInventory()) && clicked.hasItemMeta() && !clicked.getItemMeta().getDisplayName().equals(" ")) {
                String animId = "none";
                // The none button is recognised by its configured slot, not by its name, and
                // stores "none"; other picks use the color-stripped animation id.
                if (slot != cfg.getGuiConfig().getInt("animation_selector.none_button.slot")) {
                    animId = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                }
                // The mode was fixed when the selector opened: 0 waiting, 1 activation, 2 idle, 3
                // summoning; any other value changes nothing but still saves and reopens.
                int mode = ((AnimationSelectorHolder) holder).getMode();
                if (mode == 0)
                    box.setWaitingAnimationId(animId);
                else if (mode == 1)
                    box.setActivationAnimationId(animId);
                else if (mode == 2)
                    box.setIdleAnimationId(animId);
                else if (mode == 3)
                    box.setSummoningAnimationId(animId);

                plugin.getSpawnerManager().saveSpawners();
                openConfigMenu(player, box);
            }
        }
    }

    /**
     * Lists every loaded ritual id as a yellow-named paper, laid out from slot 10.
     */
    private void openRitualSelector(Player player, RitualBox box) {
        ConfigManager cfg = plugin.getConfigManager();
        Inventory gui = plugin.getServer().createInventory(new RitualSelectorHolder(box),
                cfg.getGuiRows("ritual_selector") * 9, cfg.getGuiTitle("ritual_selector"));
        cfg.fillInventory(gui, "ritual_selector");

        int slot = 10;
        for (String id : plugin.getRitualManager().getRituals().keySet()) {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + id);
            item.setItemMeta(meta);
            gui.setItem(slot, item);
            slot++;
            // Skips the last column and the first column of the next row, so entries fill columns
            // 1 to 7: after slot 16 the next is 19.
            if (slot % 9 == 8)
                slot += 2;
            // The loop stops once the next slot would reach the last slot or beyond; in a 3-row
            // menu of 27 slots, 19 to 25 fill, 26 jumps to 28, and 14 rituals fit.
            if (slot >= gui.getSize() - 1)
                break;
        }
        player.openInventory(gui);
    }

    /**
     * Lists loaded animations for one of the four animation fields, named by mode, using the same
     * slot layout as the ritual selector.
     */
    private void openAnimationSelector(Player player, RitualBox box, int mode) {
        ConfigManager cfg = plugin.getConfigManager();
        Inventory gui = plugin.getServer().createInventory(new AnimationSelectorHolder(box, mode),
                cfg.getGuiRows("animation_selector") * 9, cfg.getGuiTitle("animation_selector"));
        cfg.fillInventory(gui, "animation_selector");

        int slot = 10;
        // Agregar animaciones cargadas
        for (String id : plugin.getAnimationManager().getAnimations().keySet()) {
            if (id.equalsIgnoreCase("none"))
                continue; // Excluir none de la lista normal

            ItemStack item = new ItemStack(Material.GLOWSTONE_DUST);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.AQUA + id);
            item.setItemMeta(meta);
            gui.setItem(slot, item);
            slot++;
            if (slot % 9 == 8)
                slot += 2;
            if (slot >= gui.getSize() - 1)
                break;
        }

        // Boton NONE
        ItemStack noneBtn = cfg.getGuiItem("animation_selector.none_button");
        // The none button is placed after the list, so it replaces any animation entry that lands
        // on its configured slot.
        gui.setItem(cfg.getGuiConfig().getInt("animation_selector.none_button.slot"), noneBtn);

        player.openInventory(gui);
    }

    /**
     * Marks an inventory as the config menu and carries the box it edits; onInventoryClick finds
     * the menu by this type and reaches its inventory through the event, not through getInventory.
     */
    private static class ConfigHolder implements InventoryHolder {
        private final RitualBox box;

        public ConfigHolder(RitualBox box) {
            this.box = box;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }

        public RitualBox getBox() {
            return box;
        }
    }

    /**
     * Marks the ritual selector and carries the box that will receive the chosen ritual.
     */
    private static class RitualSelectorHolder implements InventoryHolder {
        private final RitualBox box;

        public RitualSelectorHolder(RitualBox box) {
            this.box = box;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }

        public RitualBox getBox() {
            return box;
        }
    }

    /**
     * Marks the animation selector and carries the box plus the mode number telling which
     * animation field a pick sets.
     */
    private static class AnimationSelectorHolder implements InventoryHolder {
        private final RitualBox box;
        private final int mode;

        public AnimationSelectorHolder(RitualBox box, int mode) {
            this.box = box;
            this.mode = mode;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }

        public RitualBox getBox() {
            return box;
        }

        public int getMode() {
            return mode;
        }
    }
}
