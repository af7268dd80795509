// Stand-in for a Bukkit entity: a spot in a world and a persistent data container.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(Location location) {
        this.location = location.clone();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void remove() {
        getWorld().removeEntity(this);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
