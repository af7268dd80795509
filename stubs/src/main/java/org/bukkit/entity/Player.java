// Stand-in for a Bukkit player: a named entity with an inventory, what he has open and what he is told.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private Inventory openInventory;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getOnlinePlayers().contains(this);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().tell(name, message);
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    /** What the player has open; null when he has nothing open but his own inventory. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Resends the inventory to the game client; there is no client here, so nothing to send. */
    public void updateInventory() {
    }
}
