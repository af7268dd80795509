// Stand-in for a player's inventory: 36 slots, the main hand being slot 0.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private static final int MAIN_HAND = 0;
    private static final int MAX_STACK = 64;

    public PlayerInventory() {
        super(36, "Inventory");
    }

    /** The held stack, or a stack of AIR for an empty hand. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(MAIN_HAND);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND, item);
    }

    /**
     * Tops up similar stacks first, then fills empty slots. What finds no room is returned under
     * the index of its argument, as that argument with its amount cut to what is left.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            int left = stack.getAmount();
            for (ItemStack item : items) {
                if (left > 0 && item != null && item.isSimilar(stack) && item.getAmount() < MAX_STACK) {
                    int moved = Math.min(left, MAX_STACK - item.getAmount());
                    item.setAmount(item.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] == null) {
                    items[i] = stack.clone();
                    items[i].setAmount(Math.min(left, MAX_STACK));
                    left -= items[i].getAmount();
                }
            }
            if (left > 0) {
                stack.setAmount(left);
                leftover.put(index, stack);
            }
        }
        return leftover;
    }
}
