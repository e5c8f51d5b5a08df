// Stand-in for the Paper server API: one world held in memory, its blocks, entities and the items on its ground.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private long fullTime;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ItemStack> ground = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }

    /** Every chunk of the stand-in world is loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + ":" + y + ":" + z, k -> new Block(this, x, y, z));
    }

    /** Only text displays can be spawned; the consumer runs before the entity joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != TextDisplay.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(new TextDisplay(location));
        function.accept(entity);
        entities.add(entity);
        return entity;
    }

    /** Living entities only: removed ones have left the world. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isDead()) out.add(e);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getServer().getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[sound] " + sound + " at " + location);
    }

    /** The item stays on the ground until a player picks it up. */
    public void dropItemNaturally(Location location, ItemStack item) {
        ground.add(item.clone());
        Bukkit.getServer().print("[drop] " + item + " at " + location);
    }

    /** The items lying on the ground; the list is the world's own. */
    public List<ItemStack> getGroundItems() { return ground; }
}
