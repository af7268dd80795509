// Stand-in for Bukkit's Display entity: how it turns to face viewers.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;

    public Display(Location location) {
        super(location);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
