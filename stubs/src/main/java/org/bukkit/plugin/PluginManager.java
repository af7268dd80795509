// Stand-in for Bukkit's PluginManager: loads and enables plug-ins, disables them, and hands events to
// the @EventHandler methods of their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Loads the plug-in jar, its classes seeing the server's, and enables it. */
    public JavaPlugin loadPlugin(File jar) throws IOException {
        URL url = jar.toURI().toURL();
        return loadPlugin(new URLClassLoader(new URL[] {url}, getClass().getClassLoader()));
    }

    /** Reads plugin.yml from the class loader, creates its main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new FileNotFoundException("plugin.yml");
            }
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
            return enablePlugin(plugin, description, loader);
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create " + description.getMain(), e);
        }
    }

    public <T extends JavaPlugin> T enablePlugin(T plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(server, description, loader);
        plugins.put(description.getName(), plugin);
        plugin.setEnabled(true);
        plugin.onEnable();
        return plugin;
    }

    /** Its commands, listeners and tasks no longer run. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Hands the event to every handler of an enabled plug-in whose parameter takes it. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("event handler failed: " + handler.method(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The command of that name from an enabled plug-in, or null. */
    public PluginCommand findCommand(String name) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(name);
            if (plugin.isEnabled() && command != null) {
                return command;
            }
        }
        return null;
    }
}
