// Stand-in for the Paper server API: a 3x3 crafting grid, row by row, and its result slot.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    private final ItemStack[] matrix;
    private ItemStack result;

    public CraftingInventory(ItemStack[] matrix, ItemStack result) {
        super(null, 0);
        this.matrix = matrix.clone();
        this.result = result;
    }

    public ItemStack[] getMatrix() { return matrix.clone(); }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
