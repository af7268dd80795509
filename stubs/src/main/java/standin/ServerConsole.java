// The stand-in server's console, the start of a plug-in here: it makes the default world, loads the
// Vault and PlaceholderAPI stand-ins, then the plug-in jar named on the command line, and reads lines
// from standard input until "stop" or the input's end. It prints what each sender is told and the log.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerConsole {
    private final Server server;

    /** A server in the folder, with the Vault and PlaceholderAPI stand-ins loaded first where asked. */
    public ServerConsole(File folder, boolean vault, boolean placeholderApi) {
        server = new Server(folder);
        if (vault) {
            enable(new Vault(), "Vault");
        }
        if (placeholderApi) {
            enable(new PlaceholderAPIPlugin(), "PlaceholderAPI");
        }
    }

    private void enable(JavaPlugin plugin, String name) {
        server.getPluginManager().enablePlugin(plugin, new PluginDescriptionFile(Map.of("name", name)), getClass().getClassLoader());
    }

    public Server getServer() {
        return server;
    }

    /** The player joins the default world at the spot, credited with the balance where Vault is. */
    public Player join(String name, double balance, double x, double y, double z) {
        Player player = server.join(name, new Location(server.getWorlds().get(0), x, y, z));
        RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
        if (economy != null) {
            ((MemoryEconomy) economy.getProvider()).deposit(name, balance);
        }
        return player;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar stubs-1.0.jar <plug-in jar>");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ServerConsole console = new ServerConsole(new File("."), true, true);
        console.server.setEcho(true);
        console.server.getPluginManager().loadPlugin(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Runs one console line: a verb of the host's, else a console command. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                double[] at = {0, 64, 0};
                for (int i = 0; i < 3 && words.length > 3 + i; i++) {
                    at[i] = Double.parseDouble(words[3 + i]);
                }
                join(words[1], Double.parseDouble(words[2]), at[0], at[1], at[2]);
            }
            case "hold" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3]));
                if (words.length > 4) {
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', rest(line, 4)));
                    item.setItemMeta(meta);
                }
                player(words[1]).getInventory().setItemInMainHand(item);
            }
            case "as" -> server.dispatchCommand(player(words[1]), rest(line, 2));
            case "click" -> {
                ClickType click = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                System.out.println(words[1] + " clicks " + words[2] + ": "
                        + (server.click(player(words[1]), Integer.parseInt(words[2]), click).isCancelled() ? "cancelled" : "not cancelled"));
            }
            case "interact" -> {
                if (server.interact(player(words[1])) == null) {
                    System.out.println("no Interaction in " + words[1] + "'s world");
                }
            }
            case "tick" -> server.tick(Integer.parseInt(words[1]));
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : player(words[1]);
                System.out.println("completions: " + server.tabComplete(sender, rest(line, 2)));
            }
            case "look" -> look(player(words[1]));
            case "entities" -> entities();
            default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
        }
    }

    /** The line after its first n words, a trailing space kept for tab completion. */
    private static String rest(String line, int n) {
        return line.stripLeading().split(" +", n + 1)[n];
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void look(Player player) {
        RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
        System.out.println(player.getName() + " balance: " + (economy == null ? "none" : economy.getProvider().getBalance(player)));
        print(player.getName() + "'s inventory", player.getInventory());
        Inventory open = player.getOpenInventory();
        if (open != null) {
            print(player.getName() + " has open \"" + ChatColor.stripColor(open.getTitle()) + "\"", open);
        }
    }

    private static void print(String heading, Inventory inventory) {
        System.out.println(heading + ", " + inventory.getSize() + " slots:");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta != null && meta.hasLore()) {
                text.append(" lore: ").append(String.join(" | ", meta.getLore()));
            }
            System.out.println(ChatColor.stripColor(text.toString()));
        }
    }

    private void entities() {
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String text = entity instanceof Player player ? "Player " + player.getName() : entity.getClass().getSimpleName();
                text += " at " + entity.getLocation() + " " + entity.getPersistentDataContainer();
                if (entity instanceof Item item) {
                    text += " item: " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount();
                }
                if (entity instanceof TextDisplay display) {
                    text += " text: " + display.getText().replace("\n", " / ");
                }
                System.out.println(ChatColor.stripColor(text));
            }
        }
    }
}
