// Stand-in for a Bukkit world: a name and the entities in it, players included. Every chunk is loaded
// until it is unloaded; the entities of an unloaded chunk are hidden until something loads it again.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Chunk> unloaded = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private Stream<Entity> loaded() {
        return entities.stream().filter(e -> !unloaded.contains(Chunk.at(e.getLocation())));
    }

    public List<Entity> getEntities() {
        return loaded().toList();
    }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = new Chunk(this, x, z);
        unloaded.remove(chunk);
        return chunk;
    }

    public boolean unloadChunk(int x, int z) {
        return unloaded.add(new Chunk(this, x, z));
    }

    /** Adds the entity, loading its chunk. */
    public <T extends Entity> T addEntity(T entity) {
        unloaded.remove(Chunk.at(entity.getLocation()));
        entities.add(entity);
        return entity;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            return addEntity(type.getConstructor(Location.class).newInstance(location));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
    }

    /**
     * This drops the item at the exact spot, whereas Bukkit's dropItemNaturally adds a small
     * random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return addEntity(new Item(location, item));
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return loaded().filter(type::isInstance).map(type::cast).toList();
    }

    public Collection<Entity> getEntitiesByClasses(Class<?>... types) {
        return loaded().filter(e -> Arrays.stream(types).anyMatch(t -> t.isInstance(e))).toList();
    }

    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class);
    }
}
