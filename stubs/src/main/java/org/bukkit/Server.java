// Stand-in for the Minecraft server that hosts the plug-ins: worlds, players, plug-ins, commands,
// events and ticks, all in memory. It is not a game server; it does the host's part and no more.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private boolean echo;

    /** Makes the default world "world" and becomes the server that Bukkit's static calls reach. */
    public Server(File folder) {
        this.folder = folder;
        worlds.add(new World("world"));
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    public Player getPlayer(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }

    public Player join(String name, Location at) {
        Player player = at.getWorld().addEntity(new Player(name, at));
        players.add(player);
        return player;
    }

    /** With echo on, every message a sender receives is printed, colours stripped, after its name. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void tell(String receiver, String message) {
        if (echo) {
            System.out.println(receiver + ": " + ChatColor.stripColor(message));
        }
    }

    /** A command line as typed, without the slash: its first word names the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = pluginManager.findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of the last word of a command line; a trailing space starts an empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.findCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The player left-clicks a raw slot of what he has open; past its top part lies his own inventory. */
    public InventoryClickEvent click(Player player, int rawSlot) {
        return click(player, rawSlot, ClickType.LEFT);
    }

    public InventoryClickEvent click(Player player, int rawSlot, ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(player, rawSlot, click);
        pluginManager.callEvent(event);
        return event;
    }

    /** The player right-clicks the nearest Interaction of his world; null when there is none. */
    public Interaction interact(Player player) {
        Interaction nearest = player.getWorld().getEntitiesByClass(Interaction.class).stream()
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElse(null);
        if (nearest != null) {
            pluginManager.callEvent(new PlayerInteractEntityEvent(player, nearest));
        }
        return nearest;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }
}
