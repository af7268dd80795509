/*
 * A Bukkit plugin that keeps shop menus as one YAML file per menu in a "menus" folder and lets
 * players buy from them by clicking. The /mmenu command creates a menu file, sets its row count,
 * stores the held item at a slot, attaches a price and a required item, and opens a menu for a
 * named online player. Opening builds a chest inventory from the file and puts a sunflower tagged
 * with the menu id at slot size minus 5. The click listener uses that tag to recognise a menu,
 * then rereads the file, checks money and items, charges, gives the item, logs the purchase to a
 * daily file and refreshes the sunflower. onEnable must set up the key, economy and folders before
 * any command or click is handled.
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

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance acts as the plugin, command executor, tab completer and event listener; onEnable
 * registers it in each role.
 */
public class MosheMenu extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    /**
     * Economy provider set by setupEconomy and used for every balance read and withdrawal; it
     * stays null if setup fails.
     */
    private static Economy econ = null;
    /**
     * Key for the string stored on the balance sunflower, whose value is the menu id; the click
     * handler relies on it because menus are created with a null holder.
     */
    private NamespacedKey menuKey;
    /**
     * Groups thousands with no decimals; callers cast to long first, so 1234.99 becomes 1234 and
     * prints "1,234".
     */
    private final DecimalFormat formatter = new DecimalFormat("#,###");

    private File menusFolder;
    private File logsFolder;

    @Override
    public void onEnable() {
        menuKey = new NamespacedKey(this, "custom_menu_id");
        // When no economy is found the plugin disables itself and returns before the folders,
        // command and listener are set up.
        if (!setupEconomy()) {
            getLogger().severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config.yml if none exists; it holds the messages that getMessage
        // reads.
        saveDefaultConfig();
        menusFolder = new File(getDataFolder(), "menus");
        if (!menusFolder.exists()) menusFolder.mkdirs();

        logsFolder = new File(getDataFolder(), "logs");
        if (!logsFolder.exists()) logsFolder.mkdirs();

        // getCommand returns null when the command is not declared in plugin.yml, so the executor
        // is only attached if it exists.
        if (getCommand("mmenu") != null) {
            getCommand("mmenu").setExecutor(this);
            getCommand("mmenu").setTabCompleter(this);
        }

        // Without this registration onInventoryClick would never run and menus could not sell
        // anything.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("SellMenu enabled successfully with Dynamic Rows support!");
    }

    /**
     * Returns false if the Vault plugin is absent or no Economy service is registered; otherwise
     * it stores the provider in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Reads messages.<path> from the main config and converts & colour codes; a missing key yields
     * an empty string, so callers' replace chains still run and send an empty message.
     */
    private String getMessage(String path) {
        String msg = getConfig().getString("messages." + path);
        return msg != null ? ChatColor.translateAlternateColorCodes('&', msg) : "";
    }

    /**
     * Turns underscores into spaces, used both for menu titles and for material names, e.g.
     * DIAMOND_ORE becomes "DIAMOND ORE".
     */
    private String formatDisplayName(String rawName) {
        return rawName.replace("_", " ");
    }

    /**
     * Resolves menusFolder/<id lowercased>.yml and returns null if the canonical path leaves
     * menusFolder or cannot be resolved; for example "../config" resolves to config.yml in the
     * data folder and is rejected. Every caller treats null as invalid or not found.
     */
    private File getMenuFile(String menuId) {
        File file = new File(menusFolder, menuId.toLowerCase() + ".yml");
        try {
            File base = menusFolder.getCanonicalFile();
            File resolved = file.getCanonicalFile();
            if (!resolved.toPath().startsWith(base.toPath())) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Appends one line per purchase to logs/<yyyy-MM-dd>.log, shaped like "[14:03:22] [PURCHASE]
     * Player <name> bought 1x DIAMOND from menu 'shop' for 1,500 coins and 3x EMERALD."
     */
    private void logPurchase(String playerName, String menuId, ItemStack bought, double price, ItemStack requiredItem, int reqAmount) {
        try {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String timeStr = new SimpleDateFormat("HH:mm:ss").format(new Date());
            File logFile = new File(logsFolder, dateStr + ".log");
            if (!logFile.exists()) logFile.createNewFile();

            // Opened in append mode so each purchase adds a line instead of replacing the day's
            // file; try-with-resources closes the writer.
            try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
                String boughtName = bought.getType().toString();
                // A display name, with colours stripped, is preferred over the material name.
                if (bought.getItemMeta() != null && bought.getItemMeta().hasDisplayName()) {
                    boughtName = ChatColor.stripColor(bought.getItemMeta().getDisplayName());
                }
                StringBuilder logLine = new StringBuilder();
                logLine.append("[").append(timeStr).append("] [PURCHASE] ");
                logLine.append("Player ").append(playerName);
                logLine.append(" bought ").append(bought.getAmount()).append("x ").append(boughtName);
                logLine.append(" from menu '").append(menuId).append("' for ");
                logLine.append(formatter.format((long) price)).append(" coins");

                // The required-item part is written only for a non-null item with a positive
                // amount, the same condition the click handler uses before taking items.
                if (requiredItem != null && reqAmount > 0) {
                    String reqName = requiredItem.getItemMeta() != null && requiredItem.getItemMeta().hasDisplayName() ?
                            ChatColor.stripColor(requiredItem.getItemMeta().getDisplayName()) : requiredItem.getType().toString();
                    logLine.append(" and ").append(reqAmount).append("x ").append(reqName);
                }
                logLine.append(".");
                out.println(logLine.toString());
            }
        } catch (IOException e) {
            // A write failure is only logged; the purchase has already been completed by then.
            getLogger().severe("Could not write to log file: " + e.getMessage());
        }
    }

    /**
     * Dispatches on the first argument. Every mmenu branch returns true so Bukkit never prints the
     * plugin.yml usage; only foreign commands return false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("mmenu")) return false;

        if (args.length < 1) { sender.sendMessage(getMessage("usage_main")); return true; }

        String sub = args[0].toLowerCase();

        if (sub.equalsIgnoreCase("create")) {
            if (args.length < 2) { sender.sendMessage(getMessage("usage_create")); return true; }

            // A name that resolves outside the menus folder gets the usage message.
            File file = getMenuFile(args[1].toLowerCase());
            if (file == null) { sender.sendMessage(getMessage("usage_create")); return true; }
            if (file.exists()) { sender.sendMessage(getMessage("menu_exists")); return true; }

            try {
                // The file is created empty and then loaded, so the config starts blank. For
                // "/mmenu create Ore_Shop" this writes ore_shop.yml with title "Ore Shop", 6 rows
                // and an empty items section.
                file.createNewFile();
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                String displayName = formatDisplayName(args[1]);

                config.set("title", displayName);

                // ברירת מחדל: 6 שורות
                config.set("rows", 6);

                config.createSection("items");
                config.save(file);
                sender.sendMessage(getMessage("menu_created").replace("%menu%", displayName));
            } catch (IOException e) {
                sender.sendMessage(ChatColor.RED + "Error creating the menu file: " + e.getMessage());
            }
            return true;
        }

        // --- שינוי כמות השורות ---
        if (sub.equalsIgnoreCase("rows")) {
            // Needs a menu id and a count; counts outside 1 to 6 are sent through the
            // parse-failure path so they share the invalid_rows message.
            if (args.length < 3) { sender.sendMessage(getMessage("usage_rows")); return true; }
            String menuId = args[1].toLowerCase();
            File file = getMenuFile(menuId);

            if (file == null || !file.exists()) { sender.sendMessage(getMessage("menu_not_found")); return true; }

            int newRows;
            try {
                newRows = Integer.parseInt(args[2]);
                if (newRows < 1 || newRows > 6) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                sender.sendMessage(getMessage("invalid_rows"));
                return true;
            }

            try {
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                // Only the rows key changes. Items at slots beyond the new size, or at the new
                // reserved slot, stay in the file but openCustomMenu skips them; 6 rows reserves
                // slot 49 and 3 rows reserves slot 22.
                config.set("rows", newRows);
                config.save(file);

                sender.sendMessage(getMessage("rows_update_success")
                        .replace("%menu%", formatDisplayName(menuId))
                        .replace("%rows%", String.valueOf(newRows)));
            } catch (IOException e) {
                sender.sendMessage(ChatColor.RED + "Error saving rows config: " + e.getMessage());
            }
            return true;
        }

        // --- פקודה SET (דינמית) ---
        if (sub.equalsIgnoreCase("set")) {
            // Pattern-matching instanceof binds player; only players can run this because the held
            // item is stored.
            if (!(sender instanceof Player player)) { sender.sendMessage(getMessage("player_only")); return true; }
            if (args.length < 3) { player.sendMessage(getMessage("usage_set")); return true; }

            String menuId = args[1].toLowerCase();
            File file = getMenuFile(menuId);

            if (file == null || !file.exists()) { player.sendMessage(getMessage("menu_not_found")); return true; }

            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            // קריאת כמות השורות כדי לחשב את המקום השמור
            int rows = config.getInt("rows", 6);
            // With 3 rows maxSlots is 27, valid slots are 0 to 26, the reserved slot is 22, and
            // the error message shows 26 as %max%.
            int maxSlots = rows * 9;

            // מקום השמור הוא תמיד 5 מהסוף
            int reservedSlot = maxSlots - 5;

            int slot;
            try {
                slot = Integer.parseInt(args[2]);
                // Out-of-range slots are thrown as NumberFormatException so they reuse the same
                // error message as non-numbers.
                if (slot < 0 || slot >= maxSlots) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                player.sendMessage(getMessage("invalid_slot_dynamic").replace("%max%", String.valueOf(maxSlots - 1)));
                return true;
            }

            // בדיקה אם המיקום הוא המקום השמור (זהב)
            if (slot == reservedSlot) {
                player.sendMessage(getMessage("slot_reserved_balance"));
                return true;
            }

            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType() == Material.AIR) { player.sendMessage(getMessage("must_hold_item")); return true; }

            try {
                // Stores a clone of the held stack under items.<slot>.item, replacing any earlier
                // item but keeping that slot's price and required-item fields.
                config.set("items." + slot + ".item", hand.clone());
                config.save(file);
                player.sendMessage(getMessage("item_set_success").replace("%slot%", String.valueOf(slot)).replace("%menu%", formatDisplayName(menuId)));
            } catch (IOException e) {
                player.sendMessage(ChatColor.RED + "Error saving item to menu: " + e.getMessage());
            }
            return true;
        }

        if (sub.equalsIgnoreCase("sell")) {
            if (!(sender instanceof Player player)) { sender.sendMessage(getMessage("player_only")); return true; }
            // Expected form is "sell <menu> <slot> ore <price> <amount>", and the fourth word must
            // be the literal "ore". The held item becomes the required item.
            if (args.length < 6 || !args[3].equalsIgnoreCase("ore")) {
                player.sendMessage(getMessage("usage_sell"));
                return true;
            }
            String menuId = args[1].toLowerCase();
            // The slot is kept as typed and used directly as the config key, so it must match a
            // key written by the set branch.
            String slot = args[2];
            File file = getMenuFile(menuId);
            if (file == null || !file.exists()) { player.sendMessage(getMessage("menu_not_found")); return true; }

            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            if (!config.contains("items." + slot)) { player.sendMessage(getMessage("no_item_in_slot")); return true; }

            double price; int reqAmount;
            try {
                price = Double.parseDouble(args[4]);
                reqAmount = Integer.parseInt(args[5]);
                // Zero is accepted: price 0 makes the item free, and amount 0 stores a required
                // item that is never demanded, because the checks need an amount above 0.
                if (price < 0 || reqAmount < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                player.sendMessage(getMessage("invalid_numbers"));
                return true;
            }

            ItemStack requiredItem = player.getInventory().getItemInMainHand();
            if (requiredItem.getType() == Material.AIR) { player.sendMessage(getMessage("must_hold_required_item")); return true; }

            try {
                String path = "items." + slot;
                config.set(path + ".price", price);
                // The held stack is saved with its own stack size, but matching uses isSimilar,
                // which ignores amount, so only required_item_amount decides how many are taken.
                config.set(path + ".required_item", requiredItem.clone());
                config.set(path + ".required_item_amount", reqAmount);
                config.save(file);

                String reqItemName = requiredItem.getItemMeta() != null && requiredItem.getItemMeta().hasDisplayName()
                        ? requiredItem.getItemMeta().getDisplayName()
                        : formatDisplayName(requiredItem.getType().toString());

                // The confirmation shows a truncated price, e.g. 2500.75 appears as "2,500".
                player.sendMessage(getMessage("price_update_success").replace("%slot%", slot));
                player.sendMessage(getMessage("price_requirements_info")
                        .replace("%money%", formatter.format((long) price))
                        .replace("%amount%", String.valueOf(reqAmount))
                        .replace("%item%", reqItemName));
            } catch (IOException e) { player.sendMessage(ChatColor.RED + "Error saving price options: " + e.getMessage()); }
            return true;
        }

        // Console can run this branch. The target must be online and the menu file must exist,
        // since openCustomMenu returns silently otherwise.
        if (sub.equalsIgnoreCase("open")) {
            if (args.length < 3) { sender.sendMessage(getMessage("usage_open")); return true; }
            String menuId = args[1].toLowerCase();
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null || !target.isOnline()) { sender.sendMessage(getMessage("player_offline")); return true; }
            File menuFile = getMenuFile(menuId);
            if (menuFile == null || !menuFile.exists()) { sender.sendMessage(getMessage("menu_not_found")); return true; }
            openCustomMenu(target, menuId);
            return true;
        }

        sender.sendMessage(getMessage("unknown_subcommand"));
        return true;
    }

    /**
     * Builds a new inventory from the file on every call, so edits made with set, sell or rows
     * show on the next open.
     */
    private void openCustomMenu(Player player, String menuId) {
        File file = getMenuFile(menuId);
        if (file == null || !file.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Falls back to "Custom Menu" when the file has no title; & colour codes in the title are
        // converted.
        String title = ChatColor.translateAlternateColorCodes('&', config.getString("title", "Custom Menu"));

        // --- קריאת כמות השורות ---
        int rows = config.getInt("rows", 6);
        int size = rows * 9; // חישוב הגודל בפועל (9, 18, 27...)

        // חישוב מיקום השמורה בהתאם לגודל המחושב (size - 5)
        int reservedSlot = size - 5;

        // The inventory has no holder; the tagged balance item placed below is the only thing that
        // marks it as a menu.
        Inventory customMenu = Bukkit.createInventory(null, size, title);

        if (config.getConfigurationSection("items") != null) {
            for (String slotStr : config.getConfigurationSection("items").getKeys(false)) {
                int slot = Integer.parseInt(slotStr);

                // דילוג על אייטם שנמצא במקום השמור
                if (slot == reservedSlot) continue;

                // הגנה נוספת: אם המיקום גדול מגודל התפריט הנוכחי
                if (slot >= size) continue;

                String path = "items." + slotStr;
                ItemStack displayItem = config.getItemStack(path + ".item");
                if (displayItem == null) continue;
                // Lore is added to a clone so the stack returned by the config is left as it was
                // loaded.
                displayItem = displayItem.clone();

                double price = config.getDouble(path + ".price", 0);

                ItemMeta meta = displayItem.getItemMeta();
                if (meta != null) {
                    // Lore is the item's own lore, then a blank line, the price line (shown even
                    // for price 0 as "0 coins"), and a requirement line only when a required item
                    // exists with an amount above 0.
                    List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                    lore.add("");
                    String priceLore = getConfig().getString("messages.lore_price_format", "&6Price: &a%money% coins").replace("%money%", formatter.format((long) price));
                    lore.add(ChatColor.translateAlternateColorCodes('&', priceLore));

                    if (config.contains(path + ".required_item")) {
                        ItemStack reqItem = config.getItemStack(path + ".required_item");
                        int reqAmount = config.getInt(path + ".required_item_amount", 0);
                        if (reqItem != null && reqAmount > 0) {
                            String reqItemName = reqItem.getItemMeta() != null && reqItem.getItemMeta().hasDisplayName()
                                    ? reqItem.getItemMeta().getDisplayName() : formatDisplayName(reqItem.getType().toString());
                            String reqLore = getConfig().getString("messages.lore_required_format", "&6Requires: &e%amount%x %item%").replace("%amount%", String.valueOf(reqAmount)).replace("%item%", reqItemName);
                            lore.add(ChatColor.translateAlternateColorCodes('&', reqLore));
                        }
                    }
                    meta.setLore(lore);
                    displayItem.setItemMeta(meta);
                }
                customMenu.setItem(slot, displayItem);
            }
        }
        // The balance item goes into the reserved slot, which the loop above always left empty.
        customMenu.setItem(reservedSlot, createBalanceItem(player, menuId));
        player.openInventory(customMenu);
    }

    /**
     * Builds a sunflower showing the player's current balance and stores menuId on it under
     * menuKey; that tag is what onInventoryClick searches for.
     */
    private ItemStack createBalanceItem(Player player, String menuId) {
        ItemStack item = new ItemStack(Material.SUNFLOWER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getMessage("balance_item_title"));
            List<String> lore = new ArrayList<>();
            lore.add("");
            // The balance is truncated, e.g. 1999.9 shows as "1,999".
            long balance = (long) econ.getBalance(player);
            lore.add(getMessage("balance_item_lore").replace("%balance%", formatter.format(balance)));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(menuKey, PersistentDataType.STRING, menuId);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Plain clicks in the player's own inventory return early. Otherwise the top inventory is
     * scanned for the tagged sunflower, and without one the event is left untouched. Once found,
     * every click is cancelled so nothing moves, and only clicks on a filled top slot other than
     * the sunflower lead to a purchase.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory inv = event.getInventory();
        // A shift- or double-click in the player's own inventory would move items into or out of
        // a menu, so it is cancelled below too, and buys nothing.
        if (event.getRawSlot() >= inv.getSize() && !event.isShiftClick() && event.getClick() != ClickType.DOUBLE_CLICK) return;

        ItemStack balanceItem = null;
        int goldSlot = -1;

        // --- מציאת הזהב ---
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() == Material.SUNFLOWER) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.getPersistentDataContainer().has(menuKey, PersistentDataType.STRING)) {
                    balanceItem = item;
                    goldSlot = i;
                    break;
                }
            }
        }

        if (balanceItem == null) return;

        String menuId = balanceItem.getItemMeta().getPersistentDataContainer().get(menuKey, PersistentDataType.STRING);
        if (menuId == null) return;

        event.setCancelled(true);

        // After cancelling, clicks in the bottom inventory and clicks on empty slots end here.
        if (event.getRawSlot() >= inv.getSize() || event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Player player = (Player) event.getWhoClicked();
        // For the top inventory getSlot equals the raw slot, which is the number used as the
        // config key.
        int slot = event.getSlot();

        if (slot == goldSlot) return;

        File file = getMenuFile(menuId);
        if (file == null || !file.exists()) return;
        // The file is reread on each click, so the price, item and requirement charged are the
        // file's current values, not the displayed stack.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        String path = "items." + slot;
        if (!config.contains(path)) return;

        double price = config.getDouble(path + ".price", 0);
        ItemStack boughtItem = config.getItemStack(path + ".item");
        if (boughtItem == null) return;
        boughtItem = boughtItem.clone();

        // The price is compared with the live balance; a price of 0 passes whenever the balance is
        // not negative.
        boolean hasMoney = econ.getBalance(player) >= price;
        boolean hasEnoughItems = true;
        ItemStack requiredItem = null;
        int reqAmount = 0;

        if (config.contains(path + ".required_item")) {
            requiredItem = config.getItemStack(path + ".required_item");
            reqAmount = config.getInt(path + ".required_item_amount", 0);
            if (requiredItem != null && reqAmount > 0) {
                // Items are only counted when a required item exists with an amount above 0;
                // otherwise hasEnoughItems stays true.
                hasEnoughItems = hasEnoughItems(player, requiredItem, reqAmount);
            }
        }

        if (hasMoney && hasEnoughItems) {
            // No withdrawal call is made for free items.
            if (price > 0) econ.withdrawPlayer(player, price);
            if (requiredItem != null && reqAmount > 0) removeRequiredItems(player, requiredItem, reqAmount);

            // addItem returns the stacks that did not fit, and each is dropped at the player's
            // location, so a full inventory still receives the purchase.
            player.getInventory().addItem(boughtItem.clone()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            player.sendMessage(getMessage("purchase_success"));

            logPurchase(player.getName(), menuId, boughtItem, price, requiredItem, reqAmount);

            // Replaces the sunflower in the open inventory so the shown balance reflects the
            // withdrawal; updateInventory resyncs the client after the cancelled click.
            inv.setItem(goldSlot, createBalanceItem(player, menuId));
            player.updateInventory();
        } else {
            player.sendMessage(getMessage("purchase_failed"));
            if (!hasMoney) {
                // The shortfall is truncated, e.g. price 1000 and balance 250.5 give 749.5, shown
                // as "749".
                long missing = (long)(price - econ.getBalance(player));
                player.sendMessage(getMessage("missing_money").replace("%money%", formatter.format(missing)));
            }
            // The message gives the full required amount, not how many are missing.
            if (!hasEnoughItems && requiredItem != null) {
                String reqName = requiredItem.getItemMeta() != null && requiredItem.getItemMeta().hasDisplayName()
                        ? requiredItem.getItemMeta().getDisplayName() : formatDisplayName(requiredItem.getType().toString());
                player.sendMessage(getMessage("missing_items").replace("%item%", reqName).replace("%amount%", String.valueOf(reqAmount)));
            }
        }
    }

    /**
     * Adds up the amounts of every stack that isSimilar matches, ignoring stack size; stacks of 40
     * and 30 make 70, which meets 64.
     */
    private boolean hasEnoughItems(Player player, ItemStack reqItem, int amount) {
        int count = 0;
        for (ItemStack content : player.getInventory().getContents()) {
            if (content != null && content.getType() != Material.AIR && content.isSimilar(reqItem)) {
                count += content.getAmount();
            }
        }
        return count >= amount;
    }

    /**
     * Walks the contents in order, clearing whole matching stacks until one is larger than what
     * remains and has its amount reduced. For 64 with stacks of 40 and 30, the first is cleared
     * (24 left) and the second is set to 6. The click handler calls hasEnoughItems first.
     */
    private void removeRequiredItems(Player player, ItemStack reqItem, int amount) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack currentItem = contents[i];
            if (currentItem != null && currentItem.getType() != Material.AIR) {
                if (currentItem.isSimilar(reqItem)) {
                    // Strictly greater, so a stack exactly equal to the remainder is cleared
                    // through setItem and the check at 493 then ends the loop.
                    if (currentItem.getAmount() > amount) {
                        currentItem.setAmount(currentItem.getAmount() - amount);
                        break;
                    } else {
                        amount -= currentItem.getAmount();
                        player.getInventory().setItem(i, null);
                    }
                }
                if (amount <= 0) break;
            }
        }
    }

    /**
     * Suggests by argument position: subcommands by prefix, menu names from the .yml files for the
     * second word, online player names for open, and fixed sample numbers for rows, set and sell;
     * other positions get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("mmenu")) return Collections.emptyList();

        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String sub = args[0].toLowerCase();
            if ("create".startsWith(sub)) completions.add("create");
            if ("rows".startsWith(sub)) completions.add("rows");
            if ("set".startsWith(sub)) completions.add("set");
            if ("sell".startsWith(sub)) completions.add("sell");
            if ("open".startsWith(sub)) completions.add("open");
            return completions;
        }

        String sub = args[0].toLowerCase();
        // שמות תפריטים עבור rows, set, sell, open
        if (args.length == 2 && (sub.equalsIgnoreCase("rows") || sub.equalsIgnoreCase("set") || sub.equalsIgnoreCase("sell") || sub.equalsIgnoreCase("open"))) {
            if (menusFolder.exists() && menusFolder.isDirectory()) {
                File[] files = menusFolder.listFiles((dir, name) -> name.endsWith(".yml"));
                if (files != null) {
                    for (File file : files) {
                        // Drops the four characters of ".yml" to recover the menu id.
                        String menuName = file.getName().substring(0, file.getName().length() - 4);
                        if (menuName.toLowerCase().startsWith(args[1].toLowerCase())) completions.add(menuName);
                    }
                }
            }
            return completions;
        }

        // הצעות לכמות שורות
        if (sub.equalsIgnoreCase("rows") && args.length == 3) {
            // These are only samples; onCommand accepts any count from 1 to 6.
            completions.add("1");
            completions.add("3");
            completions.add("6");
            return completions;
        }

        if (sub.equalsIgnoreCase("open") && args.length == 3) {
            for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(args[2].toLowerCase())) completions.add(p.getName());
            return completions;
        }

        if (sub.equalsIgnoreCase("set") && args.length == 3) {
            completions.add("0");
            completions.add("10");
            completions.add("20");
            return completions;
        }

        if (sub.equalsIgnoreCase("sell")) {
            // Follows the argument order that onCommand expects for sell: slot, the word "ore",
            // price, then amount.
            if (args.length == 3) { completions.add("0"); completions.add("10"); completions.add("20"); return completions; }
            if (args.length == 4) { if ("ore".startsWith(args[3].toLowerCase())) completions.add("ore"); return completions; }
            if (args.length == 5) { completions.add("500"); return completions; }
            if (args.length == 6) { completions.add("64"); return completions; }
        }

        return Collections.emptyList();
    }
}
