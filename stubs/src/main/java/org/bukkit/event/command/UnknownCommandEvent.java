// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.

package org.bukkit.event.command;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class UnknownCommandEvent extends Event {
    private final CommandSender sender;
    private final String commandLine;
    private Component message;

    public UnknownCommandEvent(CommandSender sender, String commandLine, Component message) {
        this.sender = sender;
        this.commandLine = commandLine;
        this.message = message;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getCommandLine() {
        return commandLine;
    }

    // null: nothing is sent to the sender.
    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
