// Stand-in for the Spigot API's Command: a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }
}
