// Stand-in for the Paper server API: the state of a block.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    /** The state is the block's own, so there is nothing left to write back. */
    public boolean update() { return true; }
}
