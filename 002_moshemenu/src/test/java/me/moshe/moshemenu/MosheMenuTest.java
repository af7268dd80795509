/*
 * Drives the plug-in loaded from this module through a ServerConsole host, sending each /mmenu
 * line as a command. Replies are checked against the plug-in's own messages from config.yml, and
 * results against menu files re-read from disk, the Vault balance and inventories. Each test gets
 * a fresh temporary folder with Vault offered, and Alex joins with 1000 coins at 0, 64, 0; calling
 * start again replaces host, server, console and plugin but leaves alex on the first server. shop
 * and buyer set up a diamond sold at slot 10 for a price plus 8 diamond ores.
 */
package me.moshe.moshemenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerConsole;

/** Each job of /mmenu, driven through the stand-in server as it loads this module's plug-in. */
class MosheMenuTest {
    @TempDir
    File dir;
    /**
     * Each plug-in log record is kept as its level name, a space and its raw message, and is
     * looked up with contains.
     */
    private final List<String> log = new ArrayList<>();
    // Held here, as the log manager holds a logger only weakly and might drop it with its handler.
    private final Logger pluginLogger = Logger.getLogger("MosheMenu");
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private ServerConsole host;
    private Server server;
    private CommandSender console;
    private JavaPlugin plugin;
    private Player alex;

    @BeforeEach
    void start() throws IOException {
        // Attached before loading, so messages logged while the plug-in enables are caught.
        pluginLogger.addHandler(logHandler);
        start(dir, true, true);
        alex = host.join("Alex", 1000, 0, 64, 0);
    }

    @AfterEach
    void stopLog() {
        // The named logger is shared by all test instances; removing the handler stops it from
        // filling this instance's list in later tests.
        pluginLogger.removeHandler(logHandler);
    }

    /**
     * Each call makes a new server over the folder and loads the plug-in from the test class
     * loader, replacing every field but alex.
     */
    private void start(File folder, boolean vault, boolean placeholderApi) throws IOException {
        host = new ServerConsole(folder, vault, placeholderApi);
        server = host.getServer();
        console = server.getConsoleSender();
        plugin = server.getPluginManager().loadPlugin(getClass().getClassLoader());
    }

    /** The last thing the sender is told by the command, or null. */
    private String run(CommandSender sender, String line) {
        // Earlier replies are cleared, so the result is the newest message this command sent, such
        // as the second of sell's two.
        sender.getMessages().clear();
        server.dispatchCommand(sender, line);
        List<String> told = sender.getMessages();
        return told.isEmpty() ? null : told.get(told.size() - 1);
    }

    private String msg(String key) {
        // Messages are taken from the plug-in's loaded config with & colours translated, matching
        // what the plug-in sends.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages." + key));
    }

    private YamlConfiguration menu(String name) {
        // Loads the saved file fresh, by lower-case file name.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "menus/" + name + ".yml"));
    }

    private Economy economy() {
        return server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    private static void hold(Player player, Material type, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    /** Menu "shop" sells a diamond at slot 10 for the price and 8 diamond ores. */
    private void shop(double price) {
        run(console, "mmenu create shop");
        hold(alex, Material.DIAMOND, 1);
        run(alex, "mmenu set shop 10");
        hold(alex, Material.DIAMOND_ORE, 1);
        // The double prints with its fraction, for example "mmenu sell shop 10 ore 1500.0 8",
        // while one ore is held.
        run(alex, "mmenu sell shop 10 ore " + price + " 8");
    }

    /** A player with the balance and the ores in his hand opens the shop and clicks its slot 10. */
    private Player buyer(String name, double balance, int ores) {
        // The console opens the menu for him, and the tests expect his messages to hold only the
        // click's replies.
        Player player = host.join(name, balance, 0, 64, 0);
        hold(player, Material.DIAMOND_ORE, ores);
        run(console, "mmenu open shop " + name);
        server.click(player, 10);
        return player;
    }

    @Test
    void enableWritesConfigAndMakesFolders() {
        assertTrue(plugin.isEnabled());
        // The enable message is matched exactly, level first, as the handler records it.
        assertTrue(log.contains("INFO SellMenu enabled successfully with Dynamic Rows support!"));
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(new File(plugin.getDataFolder(), "menus").isDirectory());
        assertTrue(new File(plugin.getDataFolder(), "logs").isDirectory());
    }

    @Test
    void enableWithoutVaultDisablesThePlugin() throws IOException {
        start(new File(dir, "bare"), false, false);
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("SEVERE [MosheMenu] - Disabled due to no Vault dependency found!"));
        assertEquals("Unknown command.", run(console, "mmenu"));
        // With Vault missing the plug-in disables and no menus folder appears.
        assertFalse(new File(plugin.getDataFolder(), "menus").exists());
    }

    @Test
    void bareCommandShowsUsageAndUnknownSubcommandIsRefused() {
        assertEquals(msg("usage_main"), run(console, "mmenu"));
        assertEquals(msg("unknown_subcommand"), run(console, "mmenu fly"));
    }

    @Test
    void createWritesMenuFile() {
        // Ore_Shop becomes title "Ore Shop" in the lower-cased file ore_shop.yml.
        assertEquals(msg("menu_created").replace("%menu%", "Ore Shop"), run(console, "mmenu create Ore_Shop"));
        YamlConfiguration menu = menu("ore_shop");
        assertEquals("Ore Shop", menu.getString("title"));
        assertEquals(6, menu.getInt("rows"));
        assertTrue(menu.getConfigurationSection("items").getKeys(false).isEmpty());
        assertEquals(msg("usage_create"), run(console, "mmenu create"));
        // The existence check goes by the lower-cased file, so ore_shop clashes with Ore_Shop.
        assertEquals(msg("menu_exists"), run(console, "mmenu create ore_shop"));
    }

    @Test
    void menuNameLeavingMenusFolderIsRefused() {
        // A create name with a parent-directory step gets the usage line, and no x.yml is written
        // beside config.yml.
        assertEquals(msg("usage_create"), run(console, "mmenu create ../x"));
        assertFalse(new File(plugin.getDataFolder(), "x.yml").exists());
        // A rows target that climbs out of the menus folder is not found, and the plug-in's config
        // gets no rows key.
        assertEquals(msg("menu_not_found"), run(console, "mmenu rows ../config 3"));
        assertFalse(plugin.getConfig().contains("rows"));
    }

    @Test
    void rowsSavesCountFromOneToSix() {
        run(console, "mmenu create shop");
        assertEquals(msg("rows_update_success").replace("%menu%", "shop").replace("%rows%", "3"), run(console, "mmenu rows shop 3"));
        assertEquals(3, menu("shop").getInt("rows"));
        assertEquals(msg("usage_rows"), run(console, "mmenu rows shop"));
        assertEquals(msg("menu_not_found"), run(console, "mmenu rows nope 3"));
        // Seven is beyond six rows, so it is refused and the file keeps 3.
        assertEquals(msg("invalid_rows"), run(console, "mmenu rows shop 7"));
        assertEquals(3, menu("shop").getInt("rows"));
    }

    @Test
    void setStoresTheHeldItem() {
        run(console, "mmenu create shop");
        ItemStack held = new ItemStack(Material.DIAMOND, 2);
        ItemMeta meta = held.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "Shiny");
        held.setItemMeta(meta);
        alex.getInventory().setItemInMainHand(held);
        assertEquals(msg("item_set_success").replace("%slot%", "10").replace("%menu%", "shop"), run(alex, "mmenu set shop 10"));
        // isSimilar ignores the amount of 2 but checks the type and the red name.
        assertTrue(held.isSimilar(menu("shop").getItemStack("items.10.item")));
        assertEquals(msg("player_only"), run(console, "mmenu set shop 10"));
        assertEquals(msg("usage_set"), run(alex, "mmenu set shop"));
        assertEquals(msg("menu_not_found"), run(alex, "mmenu set nope 10"));
        alex.getInventory().setItemInMainHand(null);
        // Name and slot are valid, so only the empty hand is left to answer.
        assertEquals(msg("must_hold_item"), run(alex, "mmenu set shop 11"));
    }

    @Test
    void slotBoundsAndReservedSlotFollowTheRows() {
        run(console, "mmenu create shop");
        hold(alex, Material.DIAMOND, 1);
        // In 6 rows the reserved balance slot is 5 × 9 + 4 = 49 and the highest slot is 53.
        assertEquals(msg("slot_reserved_balance"), run(alex, "mmenu set shop 49"));
        assertEquals(msg("invalid_slot_dynamic").replace("%max%", "53"), run(alex, "mmenu set shop 54"));
        run(console, "mmenu rows shop 3");
        assertEquals(msg("slot_reserved_balance"), run(alex, "mmenu set shop 22"));
        // At 3 rows these become 2 × 9 + 4 = 22 and 26.
        assertEquals(msg("invalid_slot_dynamic").replace("%max%", "26"), run(alex, "mmenu set shop 27"));
        assertEquals(msg("item_set_success").replace("%slot%", "26").replace("%menu%", "shop"), run(alex, "mmenu set shop 26"));
    }

    @Test
    void sellStoresPriceAndRequirement() {
        shop(1500);
        // Sell's two replies carry the price grouped as 1,500 and the material as DIAMOND ORE.
        assertEquals(List.of(msg("price_update_success").replace("%slot%", "10"), msg("price_requirements_info")
                .replace("%money%", "1,500").replace("%amount%", "8").replace("%item%", "DIAMOND ORE")), alex.getMessages());
        YamlConfiguration menu = menu("shop");
        assertEquals(1500, menu.getDouble("items.10.price"));
        assertEquals(Material.DIAMOND_ORE, menu.getItemStack("items.10.required_item").getType());
        assertEquals(8, menu.getInt("items.10.required_item_amount"));
        assertEquals(msg("player_only"), run(console, "mmenu sell shop 10 ore 1 1"));
        // A keyword other than ore draws the usage line.
        assertEquals(msg("usage_sell"), run(alex, "mmenu sell shop 10 gold 1 1"));
        assertEquals(msg("menu_not_found"), run(alex, "mmenu sell nope 10 ore 1 1"));
        assertEquals(msg("no_item_in_slot"), run(alex, "mmenu sell shop 11 ore 1 1"));
        // A negative price is refused.
        assertEquals(msg("invalid_numbers"), run(alex, "mmenu sell shop 10 ore -5 1"));
        alex.getInventory().setItemInMainHand(null);
        // With valid numbers, only the empty hand makes this line fail.
        assertEquals(msg("must_hold_required_item"), run(alex, "mmenu sell shop 10 ore 1 1"));
    }

    @Test
    void openShowsItemsWithLoreAndTheBalance() {
        shop(300);
        // Opening for a named player sends the console nothing.
        assertNull(run(console, "mmenu open shop Alex"));
        Inventory open = alex.getOpenInventory();
        assertEquals(54, open.getSize());
        assertEquals("shop", open.getTitle());
        // The lore is a blank line, then the price, then the requirement.
        assertEquals(List.of("", msg("lore_price_format").replace("%money%", "300"), msg("lore_required_format")
                .replace("%amount%", "8").replace("%item%", "DIAMOND ORE")), open.getItem(10).getItemMeta().getLore());
        ItemMeta balance = open.getItem(49).getItemMeta();
        assertEquals(Material.SUNFLOWER, open.getItem(49).getType());
        assertEquals(msg("balance_item_title"), balance.getDisplayName());
        // The sunflower in slot 49 shows 1000 coins grouped as 1,000.
        assertEquals(List.of("", msg("balance_item_lore").replace("%balance%", "1,000")), balance.getLore());
        assertEquals(msg("usage_open"), run(console, "mmenu open shop"));
        assertEquals(msg("player_offline"), run(console, "mmenu open shop Zed"));
        assertEquals(msg("menu_not_found"), run(console, "mmenu open nope Alex"));
    }

    @Test
    void clickBuysLogsAndRefreshesTheBalance() throws IOException {
        shop(300);
        hold(alex, Material.DIAMOND_ORE, 8);
        run(console, "mmenu open shop Alex");
        alex.getMessages().clear();
        // Buying clicks are cancelled, so the shown item stays in the menu.
        assertTrue(server.click(alex, 10).isCancelled());
        assertEquals(List.of(msg("purchase_success")), alex.getMessages());
        // 1000 − 300 leaves 700, all 8 held ores are used, and the diamond ends up in slot 0.
        assertEquals(700, economy().getBalance(alex));
        assertEquals(Material.DIAMOND, alex.getInventory().getItem(0).getType());
        assertEquals(1, alex.getInventory().getItem(0).getAmount());
        assertEquals(msg("balance_item_lore").replace("%balance%", "700"), alex.getOpenInventory().getItem(49).getItemMeta().getLore().get(1));
        // Each purchase is appended as one line to a logs file named by the current date.
        File logFile = new File(plugin.getDataFolder(), "logs/" + LocalDate.now() + ".log");
        assertTrue(Files.readString(logFile.toPath()).endsWith("] [PURCHASE] Player Alex bought 1x DIAMOND from menu 'shop' for 300 coins and 8x DIAMOND_ORE.\n"));
        assertTrue(server.click(alex, 20).isCancelled());
        // Slot 20 is empty yet cancelled. Raw slot 54 lies past the 54-slot menu, in Alex's
        // inventory, so a plain click there passes.
        assertFalse(server.click(alex, 54).isCancelled());
        // Shift- and double-clicks in his own inventory are cancelled too, and buy nothing.
        alex.getInventory().setItem(10, new ItemStack(Material.STONE, 1));
        alex.getMessages().clear();
        assertTrue(server.click(alex, 55, ClickType.SHIFT_LEFT).isCancelled());
        assertTrue(server.click(alex, 55, ClickType.DOUBLE_CLICK).isCancelled());
        assertEquals(List.of(), alex.getMessages());
        // A bought item that finds no room is dropped at his feet.
        for (int slot = 0; slot < 36; slot++) {
            // Every one of the 36 slots is filled, so the bought diamond has no room.
            alex.getInventory().setItem(slot, new ItemStack(Material.DIAMOND_ORE, 64));
        }
        server.click(alex, 10);
        Item drop = server.getWorlds().get(0).getEntitiesByClass(Item.class).get(0);
        assertEquals(Material.DIAMOND, drop.getItemStack().getType());
        // It drops exactly at his location.
        assertEquals(0, drop.getLocation().distanceSquared(alex.getLocation()));
    }

    @Test
    void purchaseNeedsEnoughMoneyAndItemsAndTakesNothingWhenShort() {
        shop(300);
        Player exact = buyer("Exact", 300, 8);
        // An exact balance is enough: 300 − 300 leaves 0.
        assertEquals(0, economy().getBalance(exact));
        assertEquals(List.of(msg("purchase_success")), exact.getMessages());
        Player poor = buyer("Poor", 250, 8);
        // 250 is 50 short of 300; the shortfall is named and nothing is taken.
        assertEquals(List.of(msg("purchase_failed"), msg("missing_money").replace("%money%", "50")), poor.getMessages());
        assertEquals(250, economy().getBalance(poor));
        assertEquals(8, poor.getInventory().getItemInMainHand().getAmount());
        Player few = buyer("Few", 1000, 7);
        // With 7 of 8 ores the message names the full 8, and coins and ores stay put.
        assertEquals(List.of(msg("purchase_failed"), msg("missing_items").replace("%item%", "DIAMOND ORE").replace("%amount%", "8")), few.getMessages());
        assertEquals(1000, economy().getBalance(few));
        assertEquals(7, few.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void requiredItemsAreTakenAcrossStacks() {
        shop(0);
        hold(alex, Material.DIAMOND_ORE, 6);
        alex.getInventory().setItem(5, new ItemStack(Material.DIAMOND_ORE, 7));
        run(console, "mmenu open shop Alex");
        server.click(alex, 10);
        // 6 in hand and 7 in slot 5 make 13. After 8 are taken, 5 remain in slot 5 and the diamond
        // fills slot 0.
        assertEquals(5, alex.getInventory().getItem(5).getAmount());
        assertEquals(Material.DIAMOND, alex.getInventory().getItem(0).getType());
    }

    @Test
    void tabCompletesSubcommandsMenusAndArguments() {
        run(console, "mmenu create shop");
        // An empty argument lists every subcommand in order; s narrows the list to set and sell.
        assertEquals(List.of("create", "rows", "set", "sell", "open"), server.tabComplete(console, "mmenu "));
        assertEquals(List.of("set", "sell"), server.tabComplete(console, "mmenu s"));
        assertEquals(List.of("shop"), server.tabComplete(console, "mmenu open sh"));
        // Row counts are offered as 1, 3 and 6.
        assertEquals(List.of("1", "3", "6"), server.tabComplete(console, "mmenu rows shop "));
        // Player names match a prefix regardless of case.
        assertEquals(List.of("Alex"), server.tabComplete(console, "mmenu open shop a"));
        // A player is offered slots 0, 10 and 20, then ore, a price of 500 and an amount of 64.
        assertEquals(List.of("0", "10", "20"), server.tabComplete(alex, "mmenu set shop "));
        assertEquals(List.of("ore"), server.tabComplete(alex, "mmenu sell shop 10 o"));
        assertEquals(List.of("500"), server.tabComplete(alex, "mmenu sell shop 10 ore "));
        assertEquals(List.of("64"), server.tabComplete(alex, "mmenu sell shop 10 ore 500 "));
    }
}
