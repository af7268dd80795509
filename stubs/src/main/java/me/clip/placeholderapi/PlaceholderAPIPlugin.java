// Stand-in for the PlaceholderAPI plug-in: its presence is what the plug-ins check for.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
