// Stand-in for Bukkit's YamlConfiguration, through SnakeYAML. Keys are read as strings (slot keys
// such as 10 are numbers to SnakeYAML), and maps marked as item stacks are read as ItemStacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** A missing or empty file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Bukkit's loadConfiguration logs read errors and returns a configuration rather than
            // throwing.
            throw new UncheckedIOException(e);
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> root) {
            config.map.putAll(read(root));
        }
        return config;
    }

    private static Map<String, Object> read(Map<?, ?> yaml) {
        Map<String, Object> section = new LinkedHashMap<>();
        // Only maps with ItemStack's type key become objects, whereas Bukkit revives any
        // registered serializable class.
        yaml.forEach((key, value) -> section.put(String.valueOf(key), value instanceof Map<?, ?> child
                ? (child.containsKey(ItemStack.TYPE_KEY) ? ItemStack.deserialize(child) : read(child)) : value));
        return section;
    }

    private static Object write(Object value) {
        if (value instanceof ItemStack item) {
            return item.serialize();
        }
        if (value instanceof Map<?, ?> section) {
            Map<Object, Object> yaml = new LinkedHashMap<>();
            section.forEach((key, child) -> yaml.put(key, write(child)));
            return yaml;
        }
        return value;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not made here, though Bukkit's save creates them before writing.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(write(map), writer);
        }
    }
}
