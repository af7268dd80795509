// Stand-in for Bukkit's Interaction entity: an invisible box that players can click.
package org.bukkit.entity;

import org.bukkit.Location;

public class Interaction extends Entity {
    private float width = 1;
    private float height = 1;

    public Interaction(Location location) {
        super(location);
    }

    public void setInteractionWidth(float width) {
        this.width = width;
    }

    public void setInteractionHeight(float height) {
        this.height = height;
    }
}
