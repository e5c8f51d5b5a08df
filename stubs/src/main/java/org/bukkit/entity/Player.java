// Stand-in for the Paper server API: a player, whose messages and action bar go to the server's console.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean op;
    private Block target;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public void setOp(boolean op) { this.op = op; }

    /** An op holds every permission; anyone else none. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message.replaceAll("§.", ""));
    }

    public void sendActionBar(Component message) {
        sendMessage("(action bar) " + LegacyComponentSerializer.legacySection().serialize(message));
    }

    /** Turns the player towards a block. */
    public void lookAt(Block block) { target = block; }

    /** The block the player looks at, when it is solid and its centre lies within range. */
    public Block getTargetBlockExact(int range) {
        if (target == null || target.getType() == Material.AIR) return null;
        Location centre = target.getLocation().add(0.5, 0.5, 0.5);
        return getLocation().distanceSquared(centre) <= (double) range * range ? target : null;
    }
}
