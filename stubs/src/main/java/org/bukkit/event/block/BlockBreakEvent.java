// Stand-in for the Paper server API: a player breaks a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private boolean dropItems = true;
    private boolean cancelled;

    /**
     * Block only; Paper's constructor also takes the breaking player.
     */
    public BlockBreakEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
