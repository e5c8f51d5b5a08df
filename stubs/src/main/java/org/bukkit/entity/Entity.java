// Stand-in for the Paper server API: an entity with an id, a location and a data container.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Location location;
    private boolean dead;
    private boolean persistent;

    public Entity(Location location) { this.location = location; }

    public UUID getUniqueId() { return id; }
    public PersistentDataContainer getPersistentDataContainer() { return container; }

    /** A copy: moving it does not move the entity. */
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() { return location.getWorld(); }
    public void teleport(Location to) { location = to; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isDead() { return dead; }
    public void remove() { dead = true; }
}
