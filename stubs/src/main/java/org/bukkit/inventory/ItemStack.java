// Stand-in for the Paper server API: a stack of items of one type, with a meta made on demand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    public static final int MAX_STACK = 64;

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta; changes reach the stack through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type == Material.WRITTEN_BOOK ? new BookMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same type and equal meta: the two may share a stack. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** Amount, type and display name as plain text. */
    @Override
    public String toString() {
        Component name = meta == null ? null : meta.displayName();
        return amount + " x " + type + (name == null ? "" : " \"" + plain(name) + "\"");
    }

    /** The text of a component without its colours. */
    public static String plain(Component component) {
        if (component == null) return "";
        return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("§.", "");
    }
}
