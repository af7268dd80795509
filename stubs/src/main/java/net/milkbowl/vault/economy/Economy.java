// Stand-in for Vault's Economy API: the balance and withdrawal calls that the plug-ins make.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
    double getBalance(Player player);

    /** Takes the amount from the player's balance; refused, and false, when it would go below zero. */
    boolean withdrawPlayer(Player player, double amount);
}
