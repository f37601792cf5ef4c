// Stand-in for a player of the stand-in server: what the player is shown is printed, and the player's actions
// (place, break, use, click, kill) become the events a server fires. An op holds every permission, others none.
package standin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer extends StandInEntity.Mob implements Player {
    private final StandInServer server;
    private final boolean op;
    private final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    private StandInInventory openMenu;
    private boolean sneaking;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        super(EntityType.PLAYER, location, name);
        this.server = server;
        this.op = op;
    }

    private void show(String line) {
        server.print("[" + getName() + "] " + ChatColor.stripColor(line));
    }

    @Override public void sendMessage(String message) { show(message); }
    /**
     * Bukkit also grants non-ops every permission whose default is true, and withholds op-default
     * permissions that an op has explicitly denied.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return true; }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + title + " | subtitle: " + subtitle);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                String hover = hoverText(component);
                show(component.toLegacyText() + (hover.isEmpty() ? "" : "   (hover: " + hover + ")"));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                if (position == ChatMessageType.ACTION_BAR) show("action bar: " + component.toLegacyText());
                else sendMessage(component);
            }
        };
    }

    private static String hoverText(BaseComponent component) {
        StringBuilder sb = new StringBuilder();
        if (component.getHoverEvent() != null) {
            for (Content content : component.getHoverEvent().getContents()) {
                if (content instanceof Text text) {
                    sb.append(text.getValue() instanceof BaseComponent[] parts
                            ? BaseComponent.toLegacyText(parts) : String.valueOf(text.getValue()));
                }
            }
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) sb.append(hoverText(extra));
        }
        return ChatColor.stripColor(sb.toString());
    }

    // Shows the menu's title, then each slot not named " "
    @Override
    public InventoryView openInventory(Inventory menu) {
        // No InventoryOpenEvent is fired and an earlier menu gets no close event; on Bukkit the
        // open event can cancel the opening.
        openMenu = (StandInInventory) menu;
        show("opens menu: " + openMenu.getTitle());
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.getDisplayName().equals(" ")) continue;
            server.print("  " + slot + " " + item.getType() + " " + ChatColor.stripColor(meta == null ? "" : meta.toString()));
        }
        return openMenu;
    }

    public void place(int x, int y, int z) {
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            show("(nothing in hand to place)");
            return;
        }
        Block block = getWorld().getBlockAt(x, y, z);
        BlockData old = block.getBlockData();
        block.setType(hand.getType());
        if (server.callEvent(new BlockPlaceEvent(block, hand, this)).isCancelled()) block.setBlockData(old);
        else hand.setAmount(hand.getAmount() - 1);
    }

    public void breakBlock(int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        // Only the block is cleared; the event's drop settings are not read, so nothing drops as
        // it would on a Bukkit server in survival.
        if (!server.callEvent(new BlockBreakEvent(block, this)).isCancelled()) block.setType(Material.AIR);
    }

    public void use(int x, int y, int z) {
        server.callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, getWorld().getBlockAt(x, y, z), EquipmentSlot.HAND));
    }

    // A click on a slot of the open menu, or of one's own inventory
    public void click(boolean ownInventory, int slot, boolean rightClick) {
        if (openMenu == null && !ownInventory) {
            show("(no menu open)");
            return;
        }
        Inventory top = openMenu != null ? openMenu : inventory;
        server.callEvent(new InventoryClickEvent(this, top, ownInventory ? inventory : openMenu, slot, !rightClick));
    }

    public void kill(StandInEntity.Mob target) {
        target.setKiller(this);
        server.callEvent(new EntityDeathEvent(target));
        target.remove();
    }
}
