// Stand-in for an economy plug-in behind Vault: a balance per player name, kept in memory.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<>();

    @Override
    public double getBalance(Player player) {
        return balances.getOrDefault(player.getName(), 0.0);
    }

    @Override
    public boolean withdrawPlayer(Player player, double amount) {
        double balance = getBalance(player);
        if (amount > balance) {
            return false;
        }
        balances.put(player.getName(), balance - amount);
        return true;
    }

    /** Credits the player: the host's way of giving a joining player money. */
    public void deposit(String playerName, double amount) {
        balances.merge(playerName, amount, Double::sum);
    }
}
