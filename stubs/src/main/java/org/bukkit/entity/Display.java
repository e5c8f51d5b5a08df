// Stand-in for the Paper server API: an entity that shows something in the world.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, CENTER }

    private Billboard billboard = Billboard.FIXED;

    public Display(Location location) { super(location); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
