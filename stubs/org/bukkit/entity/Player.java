// Stand-in for the Spigot API's Player interface; standin.StandInPlayer implements it.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    boolean isSneaking();
    boolean performCommand(String command);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    Spigot spigot();

    // Chat components, as Spigot sends them
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent component);
        public abstract void sendMessage(ChatMessageType position, BaseComponent component);
    }
}
