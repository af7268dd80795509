// Stand-in for Bukkit's TextDisplay: floating text and its background colour.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    /**
     * Text starts empty here; Bukkit's getText may return null.
     */
    private String text = "";
    private Color backgroundColor;

    public TextDisplay(Location location) {
        super(location);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
