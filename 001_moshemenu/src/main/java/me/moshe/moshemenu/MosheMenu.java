/*
 * A Bukkit plugin that keeps shop menus as YAML files in a menus folder and opens them as chest
 * inventories. Each click on a menu slot buys the stored item for Vault money and, optionally, a
 * number of a required item. Commands write the files. openCustomMenu renders a file and tags a
 * sunflower balance item with the menu name, and onInventoryClick reads that tag back, rereads the
 * file and charges the player. Holograms are a TextDisplay plus an Interaction, both tagged with
 * the menu name; a timer rewrites their text every second and reloadAllHolograms respawns them
 * from saved spots. All keys, folders, econ and usePAPI are set in onEnable, which every other
 * path relies on having run.
 */
package me.moshe.moshemenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as its own command executor, tab completer and event listener; onEnable registers all
 * three against this one instance.
 */
public class MosheMenu extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    /**
     * Set only by setupEconomy. The balance item and the click handler call it without a null
     * check, so they rely on onEnable having passed the Vault check.
     */
    private static Economy econ = null;
    /**
     * Tag on the balance item holding the menu name. It is the only link from an open inventory
     * back to its menu file, because menus are created with no holder.
     */
    private NamespacedKey menuKey;
    /**
     * Tag on both hologram entities holding the lower-cased menu name; the update task, the click
     * listener and the reload use it to find them.
     */
    private NamespacedKey holoKey;
    /**
     * Groups thousands with no decimals. Callers cast to long first, so a price of 1234.9 is shown
     * as "1,234".
     */
    private final DecimalFormat formatter = new DecimalFormat("#,###");
    private File menusFolder;
    private File logsFolder;
    /**
     * Chooses between PlaceholderAPI substitution and fixed fallback text in hologram lines.
     */
    private boolean usePAPI = false;

    @Override
    public void onEnable() {
        // Both keys must exist before the listeners or the scheduled tasks run, since every tag
        // lookup uses them.
        this.menuKey = new NamespacedKey(this, "moshemenu_id");
        this.holoKey = new NamespacedKey(this, "moshemenu_holo_name");

        // Without an economy the plugin disables itself and returns before it registers commands,
        // listeners or tasks.
        if (!setupEconomy()) {
            getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Only checks that the plugin is present. The PlaceholderAPI class is touched only when
        // this flag is true.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            usePAPI = true;
            getLogger().info("PlaceholderAPI found! Personal holograms are enabled.");
        } else {
            getLogger().warning("PlaceholderAPI NOT found! Holograms will show raw text without player data.");
        }

        // Copies the bundled config.yml if none exists; every player-facing message and the
        // hologram template come from it.
        saveDefaultConfig();

        menusFolder = new File(getDataFolder(), "menus");
        if (!menusFolder.exists()) {
            menusFolder.mkdirs();
        }

        logsFolder = new File(getDataFolder(), "logs");
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }

        // getCommand returns null when the command is not declared in plugin.yml, so registration
        // is skipped rather than throwing.
        if (getCommand("moshemenu") != null) {
            getCommand("moshemenu").setExecutor(this);
            getCommand("moshemenu").setTabCompleter(this);
        }
        
        getServer().getPluginManager().registerEvents(this, this);

        // Runs the respawn 40 ticks after enable. The update task below first fires after 60 ticks
        // and then every 20.
        Bukkit.getScheduler().runTaskLater(this, this::reloadAllHolograms, 40L);
        startHologramUpdateTask();

        getLogger().info("MosheMenu enabled successfully with Per-Player Hologram updates!");
    }

    /**
     * Returns true only when the Vault plugin is loaded and some plugin has registered an Economy
     * provider.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * A missing key yields an empty string, so the replace chains on it still work and the player
     * just receives a blank line.
     */
    private String getMessage(String path) {
        String message = getConfig().getString("messages." + path);
        if (message != null) {
            return ChatColor.translateAlternateColorCodes('&', message);
        }
        return "";
    }
    
    /**
     * Turns "gem_shop" into "gem shop" for titles and item names.
     */
    private String formatDisplayName(String name) {
        return name.replace("_", " ");
    }
    
    /**
     * Lower-cases the name, so "Shop" and "shop" both map to shop.yml.
     */
    private File getMenuFile(String menuName) {
        return new File(menusFolder, menuName.toLowerCase() + ".yml");
    }

    /**
     * Compares canonical paths, which resolve ".." and links, so a name like "../config" resolves
     * outside the folder and fails. The trailing separator keeps a sibling folder such as "menus2"
     * from passing the prefix test. Any IOException counts as outside.
     */
    private boolean isInMenusFolder(File file) {
        try {
            String base = menusFolder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every second it walks all loaded TextDisplays in every world and refreshes the tagged ones.
     * Each refresh rereads that menu's file.
     */
    private void startHologramUpdateTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    for (TextDisplay holo : world.getEntitiesByClass(TextDisplay.class)) {
                        if (holo.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING)) {
                            String menuName = holo.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING);
                            updateHologramForNearbyPlayers(holo, menuName);
                        }
                    }
                }
            }
        }.runTaskTimer(this, 60L, 20L);
    }

    /**
     * Builds one text for the whole entity, so every viewer sees the data of whichever player is
     * nearest. If the menu file is gone, the previous text stays.
     */
    private void updateHologramForNearbyPlayers(TextDisplay holo, String menuName) {
        File file = getMenuFile(menuName);
        if (!file.exists()) return;

        FileConfiguration data = YamlConfiguration.loadConfiguration(file);
        // Colour codes in the title are translated later, together with the rest of the line.
        String title = data.getString("title", formatDisplayName(menuName));
        int itemCount = 0;
        if (data.getConfigurationSection("items") != null) {
            itemCount = data.getConfigurationSection("items").getKeys(false).size();
        }

        // An empty or missing template list leaves the hologram with empty text.
        List<String> template = getConfig().getStringList("messages.holo_lines");
        
        Player nearest = null;
        // Search radius in blocks. Squared distances are compared, and the radius shrinks to each
        // closer player found. With players at 10 then 5 blocks: 100 < 225 sets it to 10, then 25
        // < 100 sets it to 5.
        double nearestDist = 15.0;

        for (Player p : holo.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(holo.getLocation());
            if (d < nearestDist * nearestDist) {
                nearestDist = Math.sqrt(d);
                nearest = p;
            }
        }

        StringBuilder finalDisplay = new StringBuilder();
        for (int i = 0; i < template.size(); i++) {
            String line = template.get(i);
            line = line.replace("%title%", title);
            line = line.replace("%total_items%", String.valueOf(itemCount));
            
            // Without PlaceholderAPI, or with nobody within 15 blocks, only these two placeholders
            // get fixed text; any other %...% stays raw.
            if (nearest != null && usePAPI) {
                line = PlaceholderAPI.setPlaceholders(nearest, line);
            } else {
                line = line.replace("%player_name%", "Visitor");
                line = line.replace("%vault_eco_balance_fixed%", "---");
            }
            
            line = ChatColor.translateAlternateColorCodes('&', line);
            finalDisplay.append(line);
            
            // Lines are joined by newlines with none after the last, since the TextDisplay shows a
            // trailing newline as a blank row.
            if (i < template.size() - 1) {
                finalDisplay.append("\n");
            }
        }

        holo.setText(finalDisplay.toString());
    }


    /**
     * Appends one line per purchase to a log file named after the day, such as 2024-01-31.log. It
     * is called after the purchase is done, and write errors are only logged, so a failed write
     * never undoes a sale.
     */
    private void logPurchase(String playerName, String menuName, ItemStack itemBought, double price, ItemStack reqItem, int reqAmount) {
        String dateStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String timeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
        File logFile = new File(logsFolder, dateStamp + ".log");

        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // try-with-resources closes the writer on each call; the second argument opens the
            // file in append mode.
            try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
                String itemName = itemBought.getType().toString();
                if (itemBought.getItemMeta() != null && itemBought.getItemMeta().hasDisplayName()) {
                    itemName = ChatColor.stripColor(itemBought.getItemMeta().getDisplayName());
                }

                StringBuilder log = new StringBuilder();
                log.append("[").append(timeStamp).append("] ");
                log.append("[PURCHASE] ");
                log.append("Player ").append(playerName).append(" ");
                log.append("bought ").append(itemBought.getAmount()).append("x ").append(itemName).append(" ");
                log.append("from menu '").append(menuName).append("' ");
                // The price is cut to a whole number before formatting, so 99.99 is logged as 99
                // coins.
                log.append("for ").append(formatter.format((long)price)).append(" coins");
                
                // The required part is written only when an item and a positive amount were both
                // configured, matching the cases the click handler actually charges.
                if (reqItem != null && reqAmount > 0) {
                    String reqName = reqItem.getItemMeta() != null && reqItem.getItemMeta().hasDisplayName() ? 
                            ChatColor.stripColor(reqItem.getItemMeta().getDisplayName()) : reqItem.getType().toString();
                    log.append(" and ").append(reqAmount).append("x ").append(reqName);
                }
                log.append(".");

                pw.println(log.toString());
            }
        } catch (IOException e) {
            getLogger().severe("Could not write to log file: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Guards against this executor being bound to another command.
        if (!cmd.getName().equalsIgnoreCase("moshemenu")) return false;

        if (args.length < 1) {
            sender.sendMessage(getMessage("usage_main"));
            return true;
        }

        String subCommand = args[0].toLowerCase();

        // Any subcommand that takes a menu name has that name checked against the menus folder
        // before dispatch; a name that escapes it is reported as not found.
        if (args.length >= 2 && (subCommand.equals("create") || subCommand.equals("rows") || subCommand.equals("set")
                || subCommand.equals("sell") || subCommand.equals("open") || subCommand.equals("summonholo"))) {
            if (!isInMenusFolder(getMenuFile(args[1]))) {
                sender.sendMessage(getMessage("menu_not_found"));
                return true;
            }
        }

        // === CREATE ===
        if (subCommand.equalsIgnoreCase("create")) {
            if (args.length < 2) {
                sender.sendMessage(getMessage("usage_create"));
                return true;
            }
            // The file name is lower-cased, but the title keeps the typed case with underscores
            // turned into spaces: "Gem_Shop" gives gem_shop.yml with the title "Gem Shop".
            String menuName = args[1].toLowerCase();
            File f = getMenuFile(menuName);

            if (f.exists()) {
                sender.sendMessage(getMessage("menu_exists"));
                return true;
            }

            try {
                // Creates the empty file, loads it and saves the defaults: 6 rows and an empty
                // items section.
                f.createNewFile();
                FileConfiguration data = YamlConfiguration.loadConfiguration(f);
                String displayName = formatDisplayName(args[1]);
                data.set("title", displayName);
                data.set("rows", 6);
                data.createSection("items");
                data.save(f);
                sender.sendMessage(getMessage("menu_created").replace("%menu%", displayName));
            } catch (IOException e) {
                sender.sendMessage(ChatColor.RED + "Error: " + e.getMessage());
            }
            return true;
        }
        
        // === SET ROWS ===
        if (subCommand.equalsIgnoreCase("rows")) {
            if (args.length < 3) {
                sender.sendMessage(getMessage("usage_rows"));
                return true;
            }
            String menuName = args[1].toLowerCase();
            File f = getMenuFile(menuName);
            
            if (!f.exists()) {
                sender.sendMessage(getMessage("menu_not_found"));
                return true;
            }
            
            int rowsAmount;
            try {
                // Accepts 1 to 6, the row counts of a chest inventory. An out-of-range value is
                // thrown into the same branch as text that is not a number.
                rowsAmount = Integer.parseInt(args[2]);
                if (rowsAmount < 1 || rowsAmount > 6) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                sender.sendMessage(getMessage("invalid_rows"));
                return true;
            }
            
            try {
                FileConfiguration data = YamlConfiguration.loadConfiguration(f);
                data.set("rows", rowsAmount);
                data.save(f);
                sender.sendMessage(getMessage("rows_update_success")
                        .replace("%menu%", formatDisplayName(menuName))
                        .replace("%rows%", String.valueOf(rowsAmount)));
            } catch (IOException e) {
                sender.sendMessage(ChatColor.RED + "Error: " + e.getMessage());
            }
            return true;
        }

        // === SET ITEM ===
        if (subCommand.equalsIgnoreCase("set")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("player_only"));
                return true;
            }
            Player p = (Player) sender;

            if (args.length < 3) {
                p.sendMessage(getMessage("usage_set"));
                return true;
            }
            String menuName = args[1].toLowerCase();
            File f = getMenuFile(menuName);
            
            if (!f.exists()) {
                p.sendMessage(getMessage("menu_not_found"));
                return true;
            }

            FileConfiguration data = YamlConfiguration.loadConfiguration(f);
            // A file without rows is treated as 6 rows, the same default openCustomMenu uses.
            int rows = data.getInt("rows", 6);
            int maxSlots = rows * 9;
            // Middle of the bottom row: 6 rows give 54 slots and slot 49; 1 row gives 9 slots and
            // slot 4. openCustomMenu uses the same formula.
            int balanceSlot = maxSlots - 5;

            int slot;
            try {
                slot = Integer.parseInt(args[2]);
                if (slot < 0 || slot >= maxSlots) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                p.sendMessage(getMessage("invalid_slot_dynamic").replace("%max%", String.valueOf(maxSlots - 1)));
                return true;
            }

            // openCustomMenu always puts the balance item here and skips any configured item in
            // this slot, so an item set here could never be shown.
            if (slot == balanceSlot) {
                p.sendMessage(getMessage("slot_reserved_balance"));
                return true;
            }

            ItemStack item = p.getInventory().getItemInMainHand();
            if (item.getType() == Material.AIR) {
                p.sendMessage(getMessage("must_hold_item"));
                return true;
            }

            try {
                // Only the item key is overwritten, so a price and requirement already set for
                // this slot stay in force.
                data.set("items." + slot + ".item", item.clone());
                data.save(f);
                p.sendMessage(getMessage("item_set_success").replace("%slot%", String.valueOf(slot)).replace("%menu%", formatDisplayName(menuName)));
            } catch (IOException e) {
                p.sendMessage(ChatColor.RED + "Error: " + e.getMessage());
            }
            return true;
        }

        // === SELL ===
        if (subCommand.equalsIgnoreCase("sell")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("player_only"));
                return true;
            }
            Player p = (Player) sender;

            // Expected form: sell <menu> <slot> ore <price> <amount>, with "ore" as a literal
            // word.
            if (args.length < 6 || !args[3].equalsIgnoreCase("ore")) {
                p.sendMessage(getMessage("usage_sell"));
                return true;
            }

            String menuName = args[1].toLowerCase();
            String slotStr = args[2];
            File f = getMenuFile(menuName);
            
            if (!f.exists()) {
                p.sendMessage(getMessage("menu_not_found"));
                return true;
            }

            FileConfiguration data = YamlConfiguration.loadConfiguration(f);
            // The slot text is not parsed here. It has to name an existing item key, which set
            // creates from the parsed slot number.
            if (!data.contains("items." + slotStr)) {
                p.sendMessage(getMessage("no_item_in_slot"));
                return true;
            }

            double price;
            int amount;
            try {
                price = Double.parseDouble(args[4]);
                amount = Integer.parseInt(args[5]);
                // Zero is allowed. Price 0 makes the item free of money. Amount 0 stores the
                // required item, but purchases ignore it because they need an amount above 0.
                if (price < 0 || amount < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                p.sendMessage(getMessage("invalid_numbers"));
                return true;
            }

            // The held stack becomes the requirement. Purchases match it by isSimilar, which
            // compares type and meta but not stack size.
            ItemStack oreItem = p.getInventory().getItemInMainHand();
            if (oreItem.getType() == Material.AIR) {
                p.sendMessage(getMessage("must_hold_required_item"));
                return true;
            }

            try {
                String path = "items." + slotStr;
                data.set(path + ".price", price);
                data.set(path + ".required_item", oreItem.clone());
                data.set(path + ".required_item_amount", amount);
                data.save(f);
                
                String itemName = (oreItem.getItemMeta() != null && oreItem.getItemMeta().hasDisplayName()) ? 
                        oreItem.getItemMeta().getDisplayName() : formatDisplayName(oreItem.getType().toString());
                
                p.sendMessage(getMessage("price_update_success").replace("%slot%", slotStr));
                p.sendMessage(getMessage("price_requirements_info")
                        .replace("%money%", formatter.format((long)price))
                        .replace("%amount%", String.valueOf(amount))
                        .replace("%item%", itemName));
            } catch (IOException e) {
                p.sendMessage(ChatColor.RED + "Error: " + e.getMessage());
            }
            return true;
        }

        // === OPEN ===
        if (subCommand.equalsIgnoreCase("open")) {
            if (args.length < 3) {
                sender.sendMessage(getMessage("usage_open"));
                return true;
            }
            String menuName = args[1].toLowerCase();
            // Can run from the console. The target is looked up among online players by name.
            Player target = Bukkit.getPlayer(args[2]);
            
            if (target == null || !target.isOnline()) {
                sender.sendMessage(getMessage("player_offline"));
                return true;
            }
            if (!getMenuFile(menuName).exists()) {
                sender.sendMessage(getMessage("menu_not_found"));
                return true;
            }
            openCustomMenu(target, menuName);
            return true;
        }

        // === SUMMON HOLOGRAM ===
        if (subCommand.equalsIgnoreCase("summonholo")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("player_only"));
                return true;
            }
            Player p = (Player) sender;

            if (args.length < 2) {
                p.sendMessage(getMessage("holo_usage"));
                return true;
            }

            String menuName = args[1].toLowerCase();
            File f = getMenuFile(menuName);
            
            if (!f.exists()) {
                p.sendMessage(getMessage("menu_not_found"));
                return true;
            }

            // The Interaction stands at the player's feet and the text floats 1.2 blocks above
            // them.
            Location loc = p.getLocation();
            spawnHologramShop(menuName, loc);

            // The location is saved after spawning so that reloadAllHolograms can respawn the pair
            // on the next enable. Yaw and pitch are widened to double for YAML.
            FileConfiguration data = YamlConfiguration.loadConfiguration(f);
            data.set("hologram.world", loc.getWorld().getName());
            data.set("hologram.x", loc.getX());
            data.set("hologram.y", loc.getY());
            data.set("hologram.z", loc.getZ());
            data.set("hologram.yaw", (double) loc.getYaw());
            data.set("hologram.pitch", (double) loc.getPitch());

            try {
                data.save(f);
            } catch (IOException e) {
                p.sendMessage(getMessage("holo_save_error"));
            }

            p.sendMessage(getMessage("holo_summon_success").replace("%menu%", menuName));
            return true;
        }

        // Reached for any first argument matching none of the branches above.
        sender.sendMessage(getMessage("unknown_subcommand"));
        return true;
    }

    private void spawnHologramShop(String menuName, Location loc) {
        // Billboard CENTER keeps the text facing each viewer. An ARGB colour with alpha 0 makes
        // the background fully transparent.
        TextDisplay holo = loc.getWorld().spawn(loc.clone().add(0, 1.2, 0), TextDisplay.class);
        holo.setBillboard(Display.Billboard.CENTER);
        holo.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        holo.getPersistentDataContainer().set(holoKey, PersistentDataType.STRING, menuName);

        // Fills the text at once instead of leaving it empty until the next timer run.
        updateHologramForNearbyPlayers(holo, menuName);

        // Invisible hit box, 1.6 wide and 2.2 high, carrying the same tag; right-clicks on it are
        // what open the menu.
        Interaction interaction = loc.getWorld().spawn(loc, Interaction.class);
        interaction.setInteractionWidth(1.6f);
        interaction.setInteractionHeight(2.2f);
        interaction.getPersistentDataContainer().set(holoKey, PersistentDataType.STRING, menuName);
    }

    /**
     * Every tagged TextDisplay and Interaction in loaded chunks is removed first, and so is each
     * menu's own pair in the chunk of its saved spot, loaded for this, then respawned from the
     * files, so repeated enables don't stack duplicates. A menu whose saved world is not loaded
     * gets no hologram.
     */
    private void reloadAllHolograms() {
        if (!menusFolder.exists() || !menusFolder.isDirectory()) return;

        // Only .yml files are read; a null listing, as from an I/O error, ends the reload.
        File[] files = menusFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntitiesByClasses(TextDisplay.class, Interaction.class)) {
                if (e.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING)) {
                    e.remove();
                }
            }
        }

        for (File file : files) {
            FileConfiguration data = YamlConfiguration.loadConfiguration(file);
            // Menus that were never summoned have no hologram section and are skipped.
            if (data.contains("hologram.world")) {
                String worldName = data.getString("hologram.world");
                World world = Bukkit.getWorld(worldName);
                if (world == null) continue;

                // A missing coordinate reads as 0.
                double x = data.getDouble("hologram.x");
                double y = data.getDouble("hologram.y");
                double z = data.getDouble("hologram.z");
                float yaw = (float) data.getDouble("hologram.yaw");
                float pitch = (float) data.getDouble("hologram.pitch");

                Location loc = new Location(world, x, y, z, yaw, pitch);
                // Strips the four-character ".yml" suffix, so the tag matches the lower-cased name
                // the commands store.
                String menuName = file.getName().substring(0, file.getName().length() - 4);
                for (Entity e : loc.getChunk().getEntities()) {
                    if (menuName.equals(e.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING))) e.remove();
                }
                spawnHologramShop(menuName, loc);
            }
        }
    }

    @EventHandler
    public void onHologramClick(PlayerInteractEntityEvent event) {
        // Only the Interaction is tested, so right-clicks on the TextDisplay open nothing.
        if (!(event.getRightClicked() instanceof Interaction)) return;
        
        Interaction interaction = (Interaction) event.getRightClicked();
        if (interaction.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING)) {
            String menuName = interaction.getPersistentDataContainer().get(holoKey, PersistentDataType.STRING);
            openCustomMenu(event.getPlayer(), menuName);
        }
    }

    // ============================================================
    // ITEM RENDERING
    // ============================================================

    private void openCustomMenu(Player player, String menuName) {
        // Returns silently if the file is gone, for example when a hologram outlives its deleted
        // menu.
        File f = getMenuFile(menuName);
        if (!f.exists()) return;

        FileConfiguration data = YamlConfiguration.loadConfiguration(f);
        // Colour codes in the title are translated; a file without a title shows "Custom Menu".
        String title = ChatColor.translateAlternateColorCodes('&', data.getString("title", "Custom Menu"));
        
        int rows = data.getInt("rows", 6);
        int invSize = rows * 9;
        int balanceSlot = invSize - 5;

        // The null holder leaves the inventory with no owner data, so the balance item's tag is
        // the only way onInventoryClick learns which menu is open.
        Inventory inv = Bukkit.createInventory(null, invSize, title);

        if (data.getConfigurationSection("items") != null) {
            for (String key : data.getConfigurationSection("items").getKeys(false)) {
                // Item keys must be whole numbers; a hand-edited key that is not one throws here
                // and the menu does not open.
                int slot = Integer.parseInt(key);
                if (slot == balanceSlot) continue;
                // Items beyond the current size stay in the file but are hidden; after rows go
                // from 6 to 3, slots 27 to 53 vanish from view.
                if (slot >= invSize) continue;

                String path = "items." + key;
                ItemStack item = data.getItemStack(path + ".item");
                if (item == null) continue;
                
                // Works on a copy so the added lore never reaches the stack held by the loaded
                // configuration.
                item = item.clone();
                double price = data.getDouble(path + ".price", 0.0);
                
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // Appends a blank line, the price line (shown even at 0) and, when a positive
                    // amount is set, the requirement line after any lore the item already has.
                    List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                    lore.add("");
                    lore.add(getMessage("lore_price_format").replace("%money%", formatter.format((long)price)));

                    if (data.contains(path + ".required_item")) {
                        ItemStack reqItem = data.getItemStack(path + ".required_item");
                        int reqAmt = data.getInt(path + ".required_item_amount", 0);
                        if (reqItem != null && reqAmt > 0) {
                            String reqName = (reqItem.getItemMeta() != null && reqItem.getItemMeta().hasDisplayName()) ? 
                                    reqItem.getItemMeta().getDisplayName() : formatDisplayName(reqItem.getType().toString());
                            lore.add(getMessage("lore_required_format")
                                    .replace("%amount%", String.valueOf(reqAmt))
                                    .replace("%item%", reqName));
                        }
                    }
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                inv.setItem(slot, item);
            }
        }

        // The balance item goes in last, so it always occupies its slot.
        inv.setItem(balanceSlot, createBalanceItem(player, menuName));
        player.openInventory(inv);
    }

    /**
     * Shows the player's balance cut to a whole number and tags the item with the menu name, the
     * marker the click handler searches for.
     */
    private ItemStack createBalanceItem(Player p, String menuName) {
        ItemStack balanceItem = new ItemStack(Material.SUNFLOWER);
        ItemMeta meta = balanceItem.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(getMessage("balance_item_title"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            
            long rawBalance = (long) econ.getBalance(p);
            lore.add(getMessage("balance_item_lore").replace("%balance%", formatter.format(rawBalance)));
            meta.setLore(lore);
            
            meta.getPersistentDataContainer().set(menuKey, PersistentDataType.STRING, menuName);
            balanceItem.setItemMeta(meta);
        }
        return balanceItem;
    }

    // ============================================================
    // CLICK HANDLER
    // ============================================================

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // This is the top inventory of the view, the menu itself when one is open.
        Inventory inv = event.getInventory();
        int rawSlot = event.getRawSlot();
        
        // Clicks in the player's own inventory part, where the raw slot is at or past the top
        // size, return before the cancel, so the player can still move their own items. Shift-
        // and double-clicks there would move items into or out of a menu, so they are cancelled
        // below, and buy nothing.
        if (rawSlot >= inv.getSize() && !event.isShiftClick() && event.getClick() != ClickType.DOUBLE_CLICK) return;

        ItemStack balanceItem = null;
        int balanceSlot = -1;
        
        // Finds the tagged sunflower to learn whether the open inventory is a menu and which one;
        // the first tagged stack wins.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.getType() == Material.SUNFLOWER) {
                ItemMeta m = it.getItemMeta();
                if (m != null && m.getPersistentDataContainer().has(menuKey, PersistentDataType.STRING)) {
                    balanceItem = it;
                    balanceSlot = i;
                    break;
                }
            }
        }

        // Inventories without the marker are left alone and their clicks are not cancelled.
        if (balanceItem == null) return;
        
        ItemMeta balanceMeta = balanceItem.getItemMeta();
        String menuName = balanceMeta.getPersistentDataContainer().get(menuKey, PersistentDataType.STRING);
        if (menuName == null) return;

        // Cancels before any purchase logic, so no menu item can ever be taken out by clicking.
        event.setCancelled(true);
        
        // The cancelled bottom-inventory shift- and double-clicks stop here, as do clicks on empty
        // slots.
        if (rawSlot >= inv.getSize() || event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Player p = (Player) event.getWhoClicked();
        // For the top inventory the slot index equals the raw slot, so it lines up with the item
        // keys.
        int slot = event.getSlot();
        if (slot == balanceSlot) return;

        File f = getMenuFile(menuName);
        if (!f.exists()) return;

        // Rereads the file on each click, so the price charged is the current one, not the one
        // shown in the lore when the menu opened.
        FileConfiguration data = YamlConfiguration.loadConfiguration(f);
        String path = "items." + slot;
        
        if (!data.contains(path)) return;
        
        double price = data.getDouble(path + ".price", 0.0);
        ItemStack itemToGive = data.getItemStack(path + ".item");
        if (itemToGive == null) return;
        itemToGive = itemToGive.clone();

        // A price of 0 passes for any balance that is not negative.
        boolean hasMoney = econ.getBalance(p) >= price;
        boolean hasItems = true;
        ItemStack reqStack = null;
        int reqAmt = 0;

        if (data.contains(path + ".required_item")) {
            reqStack = data.getItemStack(path + ".required_item");
            reqAmt = data.getInt(path + ".required_item_amount", 0);
            if (reqStack != null && reqAmt > 0) {
                hasItems = hasEnoughItems(p, reqStack, reqAmt);
            }
        }

        // Money is withdrawn first, then the required items are taken, then the item is given;
        // both checks ran just above, so each step is expected to succeed.
        if (hasMoney && hasItems) {
            if (price > 0) econ.withdrawPlayer(p, price);
            if (reqStack != null && reqAmt > 0) removeRequiredItems(p, reqStack, reqAmt);
            
            // What finds no room in the inventory is dropped at the player's feet.
            p.getInventory().addItem(itemToGive.clone()).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
            p.sendMessage(getMessage("purchase_success"));
            
            // Logs the configured stack and price after the player already has the item.
            logPurchase(p.getName(), menuName, itemToGive, price, reqStack, reqAmt);
            
            // Replaces the balance item in the open view so it shows the new balance without
            // reopening.
            inv.setItem(balanceSlot, createBalanceItem(p, menuName));
            p.updateInventory();
        } else {
            p.sendMessage(getMessage("purchase_failed"));
            if (!hasMoney) {
                // The shortfall is cut to a whole number: price 500 and balance 120.7 give 379.3,
                // shown as 379.
                long missing = (long)(price - econ.getBalance(p));
                p.sendMessage(getMessage("missing_money").replace("%money%", formatter.format(missing)));
            }
            if (!hasItems && reqStack != null) {
                String name = (reqStack.getItemMeta() != null && reqStack.getItemMeta().hasDisplayName()) ? 
                              reqStack.getItemMeta().getDisplayName() : formatDisplayName(reqStack.getType().toString());
                p.sendMessage(getMessage("missing_items")
                              .replace("%item%", name)
                              .replace("%amount%", String.valueOf(reqAmt)));
            }
        }
    }

    /**
     * Adds up the amounts of every stack in the inventory contents that isSimilar to the target,
     * so several partial stacks count together.
     */
    private boolean hasEnoughItems(Player p, ItemStack target, int amount) {
        int count = 0;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                if (item.isSimilar(target)) count += item.getAmount();
            }
        }
        return count >= amount;
    }

    /**
     * Takes from stacks in slot order. For 10 needed with stacks of 4 and 16: the first is
     * cleared, leaving 6, then the second drops to 10 and the method returns. It should only run
     * after hasEnoughItems passed.
     */
    private void removeRequiredItems(Player p, ItemStack target, int amount) {
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() == Material.AIR) continue;
            
            if (item.isSimilar(target)) {
                if (item.getAmount() > amount) {
                    item.setAmount(item.getAmount() - amount);
                    return;
                } else {
                    amount -= item.getAmount();
                    p.getInventory().setItem(i, null);
                }
            }
            // Catches the case where a cleared stack held exactly the remaining amount.
            if (amount <= 0) return;
        }
    }

    // ============================================================
    // TAB COMPLETER
    // ============================================================
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Same guard as in onCommand.
        if (!cmd.getName().equalsIgnoreCase("moshemenu")) return Collections.emptyList();
        List<String> list = new ArrayList<>();

        // First argument: the subcommands whose names start with what was typed.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            if ("create".startsWith(prefix)) list.add("create");
            if ("rows".startsWith(prefix)) list.add("rows");
            if ("set".startsWith(prefix)) list.add("set");
            if ("sell".startsWith(prefix)) list.add("sell");
            if ("open".startsWith(prefix)) list.add("open");
            if ("summonholo".startsWith(prefix)) list.add("summonholo");
            return list;
        }

        String subCmd = args[0].toLowerCase();
        
        // Second argument: menu file names matching the typed prefix. create is left out because
        // it takes a new name.
        if ((args.length == 2) && (subCmd.equalsIgnoreCase("rows") || subCmd.equalsIgnoreCase("set") || 
            subCmd.equalsIgnoreCase("sell") || subCmd.equalsIgnoreCase("open") || subCmd.equalsIgnoreCase("summonholo"))) {
            
            if (menusFolder.exists() && menusFolder.isDirectory()) {
                File[] files = menusFolder.listFiles((dir, name) -> name.endsWith(".yml"));
                if (files != null) {
                    for (File file : files) {
                        String menuNameFull = file.getName().substring(0, file.getName().length() - 4);
                        if (menuNameFull.toLowerCase().startsWith(args[1].toLowerCase())) list.add(menuNameFull);
                    }
                }
            }
            return list;
        }

        // Third argument of rows: a few sample counts only, not every valid value.
        if (subCmd.equalsIgnoreCase("rows") && args.length == 3) {
            list.add("1"); list.add("3"); list.add("6");
            return list;
        }

        // Third argument of open: online player names matching the typed prefix.
        if (subCmd.equalsIgnoreCase("open") && args.length == 3) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[2].toLowerCase())) list.add(p.getName());
            }
            return list;
        }

        if (subCmd.equalsIgnoreCase("set") && args.length == 3) {
            list.add("0"); list.add("10"); list.add("20");
            return list;
        }

        // sell suggests in order a slot, the literal "ore", a price and an amount, matching the
        // syntax onCommand checks.
        if (subCmd.equalsIgnoreCase("sell")) {
            if (args.length == 3) { list.add("0"); list.add("10"); list.add("20"); return list; }
            if (args.length == 4) { if ("ore".startsWith(args[3].toLowerCase())) list.add("ore"); return list; }
            if (args.length == 5) { list.add("500"); return list; }
            if (args.length == 6) { list.add("64"); return list; }
        }

        // Every other position gets no suggestions.
        return Collections.emptyList();
    }
}
