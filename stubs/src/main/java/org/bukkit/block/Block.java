// Stand-in for the Paper server API: a block of a world, with its one live state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return type; }

    /** A barrel gets a fresh, empty state; any other type a plain one. */
    public void setType(Material type) {
        this.type = type;
        state = type == Material.BARREL ? new Barrel(this) : new BlockState(this);
    }

    /** The placed block's state itself; a snapshot and the live state are the same here. */
    public BlockState getState() { return state; }
    public BlockState getState(boolean useSnapshot) { return state; }

    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
}
