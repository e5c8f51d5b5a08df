/*
 * Turns Bukkit events into calls on the VaultManager and decides which events concern a vault. A
 * barrel counts as a vault only if the manager recognises its block, and vaultBlockOf applies that
 * test for the open, close and hopper handlers. Crafting swaps in a vault bound to the centre
 * item. Placing registers a vault, breaking replaces the barrel's drops with the manager's list,
 * and opening or closing settles the vault. Joining players get the guide book once, and hoppers
 * are blocked unless config allows them.
 */
package com.torvelix.interestvault;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit event handling. The vault logic itself lives in VaultManager.
 */
public class VaultListener implements Listener {

    /**
     * The manager is copied once at construction, so the plugin must have created it before this
     * listener is built.
     */
    private final InterestVaultPlugin plugin;
    private final VaultManager mgr;

    public VaultListener(InterestVaultPlugin plugin) {
        this.plugin = plugin;
        this.mgr = plugin.manager();
    }

    /* ------------------------- crafting ------------------------------ */

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // A null or unkeyed recipe fails the instanceof test and is ignored.
        if (!(event.getRecipe() instanceof Keyed keyed)) return;
        VaultType type = plugin.typeForRecipe(keyed.getKey());
        if (type == null) return;

        ItemStack[] matrix = event.getInventory().getMatrix();
        // Only a 3x3 grid has a centre at index 4; for any other size the result is cleared.
        ItemStack center = matrix.length == 9 ? matrix[4] : null;
        if (center == null || center.getType() == Material.AIR) {
            event.getInventory().setResult(null);
            return;
        }
        // Binds the result to the centre material, so one recipe yields a different bound vault
        // for each growable.
        event.getInventory().setResult(mgr.createVaultItem(center.getType(), type));
    }

    /* ------------------------- place / break ------------------------- */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack inHand = event.getItemInHand();
        if (!mgr.isVaultItem(inHand)) return;
        Material bound = mgr.vaultItemMaterial(inHand);
        // An item without a bound material is placed as an ordinary block and not registered.
        if (bound == null) return;
        mgr.onPlace(event.getBlockPlaced(), bound, mgr.vaultItemType(inHand));
    }

    /**
     * HIGH priority with ignoreCancelled means a break cancelled by an earlier handler never
     * reaches onBreak.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!mgr.isVaultBlock(block)) return;
        // The barrel's normal drops are suppressed; the manager fills the list below instead.
        event.setDropItems(false);
        List<ItemStack> drops = new ArrayList<>();
        mgr.onBreak(block, drops);
        for (ItemStack drop : drops) {
            // The 0.5 offsets drop items at the block's centre, not its corner.
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
        }
    }

    /* ------------------------- the read-out -------------------------- */

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        Block block = vaultBlockOf(event.getInventory());
        if (block == null) return;
        // Settling before the read-out keeps the action bar figures current.
        mgr.settle(block);
        if (plugin.showStatusOnOpen && event.getPlayer() instanceof Player player) {
            player.sendActionBar(Component.text(strip(mgr.actionBar(block))).color(NamedTextColor.AQUA));
        }
    }

    /** On close, evict foreign items and settle right away. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Block block = vaultBlockOf(event.getInventory());
        if (block == null) return;
        // Eviction runs first, so settle sees the contents only after foreign items are gone.
        mgr.evictForeignItems(block, event.getPlayer());
        mgr.settle(block);
    }

    /* ------------------------- onboarding ---------------------------- */

    /** Give each player the handbook once, tracked in the player's PDC. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.giveGuideOnJoin) return;
        Player player = event.getPlayer();
        // The flag persists on the player, so the book is given once per player, not once per
        // join.
        if (player.getPersistentDataContainer().has(plugin.keyGotGuide, InterestVaultPlugin.BYTE)) return;
        player.getPersistentDataContainer().set(plugin.keyGotGuide, InterestVaultPlugin.BYTE, (byte) 1);
        for (ItemStack leftover : player.getInventory().addItem(mgr.createGuideBook()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        player.sendMessage("§aWelcome! You've been given the §fVault Investor's Handbook§a - "
                + "read it to learn how to grow your stuff. (Get another anytime with §f/ibvault guide§a.)");
    }

    /* ------------------------- hoppers ------------------------------- */

    @EventHandler
    public void onHopper(InventoryMoveItemEvent event) {
        // When hoppers are allowed, the event is left untouched.
        if (plugin.allowHoppers) return;     // opt-in
        // Block any item movement touching a vault barrel's inventory.
        if (vaultBlockOf(event.getDestination()) != null || vaultBlockOf(event.getSource()) != null) {
            // Either side being a vault cancels the whole transfer.
            event.setCancelled(true);
        }
    }

    /* ------------------------- helpers ------------------------------- */

    private Block vaultBlockOf(Inventory inv) {
        if (inv == null) return null;
        // Only a barrel holder can be a vault; any other inventory gives null.
        if (inv.getHolder() instanceof Barrel barrel) {
            Block block = barrel.getBlock();
            return mgr.isVaultBlock(block) ? block : null;
        }
        return null;
    }

    /**
     * Removes each section sign and the character after it, e.g. "§aGain" becomes "Gain".
     */
    private String strip(String legacy) {
        // VaultManager builds legacy §-strings; the action bar gets plain text.
        return legacy.replaceAll("§.", "");
    }
}
