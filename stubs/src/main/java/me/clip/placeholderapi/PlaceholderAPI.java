// Stand-in for PlaceholderAPI: fills the player's name and whole-coin Vault balance, and leaves every
// other %placeholder% as it stands.
package me.clip.placeholderapi;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        String filled = text.replace("%player_name%", player.getName());
        RegisteredServiceProvider<Economy> economy = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        if (economy != null) {
            long balance = (long) economy.getProvider().getBalance(player);
            filled = filled.replace("%vault_eco_balance_fixed%", String.valueOf(balance));
        }
        return filled;
    }
}
