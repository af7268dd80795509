// Stand-in for Bukkit's InventoryClickEvent: a player's click, of a kind, on a raw slot of the view he
// has open, whose top part is the opened inventory and whose bottom part is his own.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final Player whoClicked;
    private final Inventory top;
    private final Inventory clicked;
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, int rawSlot, ClickType click) {
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.click = click;
        top = whoClicked.getOpenInventory() != null ? whoClicked.getOpenInventory() : whoClicked.getInventory();
        if (rawSlot < top.getSize()) {
            clicked = top;
            slot = rawSlot;
        } else {
            // Below the top part come the player's 27 storage slots (9 to 35), then his hotbar (0 to 8).
            clicked = whoClicked.getInventory();
            int own = rawSlot - top.getSize();
            slot = own < 27 ? own + 9 : own - 27;
        }
    }

    public Inventory getInventory() {
        return top;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public ItemStack getCurrentItem() {
        return clicked.getItem(slot);
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
