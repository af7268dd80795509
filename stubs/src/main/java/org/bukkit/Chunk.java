// Stand-in for a Bukkit chunk: a 16 by 16 column of a world, whose entities are hidden while it is
// unloaded.
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World world, int x, int z) {
    static Chunk at(Location location) {
        return new Chunk(location.getWorld(), (int) Math.floor(location.getX()) >> 4, (int) Math.floor(location.getZ()) >> 4);
    }

    /** Loads the chunk first, as the server does when a plug-in asks for its entities. */
    public Entity[] getEntities() {
        world.getChunkAt(x, z);
        return world.getEntities().stream().filter(e -> at(e.getLocation()).equals(this)).toArray(Entity[]::new);
    }
}
