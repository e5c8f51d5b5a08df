// Part of the stand-in server: loads the plug-in through its plugin.yml into one world held in memory and
// does the host's part (events, recipes, ticks, moving items) for the lines typed on its console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.yaml.snakeyaml.Yaml;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {
    static final String USAGE = "Lines: join NAME [op] | give NAME MATERIAL AMOUNT | craft NAME M1 .. M9"
            + " | place NAME X Y Z | open NAME X Y Z | put NAME MATERIAL AMOUNT | take NAME MATERIAL AMOUNT"
            + " | close NAME | hopper in|out X Y Z MATERIAL AMOUNT | break NAME X Y Z | pickup NAME"
            + " | setblock X Y Z MATERIAL | look NAME X Y Z | wait TICKS | cmd SENDER LABEL [ARGS...]"
            + " | inv NAME | show X Y Z | stop";

    public final World world = new World("world");
    public final JavaPlugin plugin;
    private final Map<String, ?> commands;
    private final Map<Player, Inventory> open = new HashMap<>();

    /** The console holds every permission. */
    public final CommandSender console = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public void sendMessage(String message) { print("[console] " + message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** Reads plugin.yml from the class path, creates its main class and enables it, with its data in folder/plugins/NAME. */
    public StandInServer(File folder) throws ReflectiveOperationException {
        Bukkit.setServer(this);
        worlds.put(world.getName(), world);
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        commands = (Map<String, ?>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    public void stop() { plugin.onDisable(); }

    public Player player(String name) {
        Player p = players.get(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("No material named " + name);
        return m;
    }

    /** A new or returning player, at 0 64 0. */
    public Player join(String name, boolean op) {
        // Each join puts the player at 0 64 0, a returning player too, whereas Paper puts a
        // returning player back at the saved position.
        Player p = players.computeIfAbsent(name, n -> new Player(n, new Location(world, 0, 64, 0)));
        p.teleport(new Location(world, 0, 64, 0));
        p.setOp(op);
        getPluginManager().callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void give(String name, Material material, int amount) { hand(player(name), new ItemStack(material, amount)); }

    /** What does not fit in the player's inventory falls at the player's feet. */
    private void hand(Player p, ItemStack item) {
        for (ItemStack left : p.getInventory().addItem(item).values()) p.getWorld().dropItemNaturally(p.getLocation(), left);
    }

    /** The grid row by row, AIR for an empty slot; the ingredients come from the player's inventory. */
    public ItemStack craft(String name, Material... grid) {
        Player p = player(name);
        ItemStack[] matrix = new ItemStack[9];
        Map<Material, Integer> needed = new EnumMap<>(Material.class);
        for (int i = 0; i < 9; i++) {
            if (grid[i] == Material.AIR) continue;
            matrix[i] = new ItemStack(grid[i]);
            needed.merge(grid[i], 1, Integer::sum);
        }
        needed.forEach((m, n) -> {
            if (count(p.getInventory(), m) < n) throw new IllegalArgumentException(name + " lacks " + m);
        });
        ItemStack result = null;
        // Only shaped recipes are tried here, and the ingredients are counted from the player's
        // inventory rather than from a crafting grid the player fills, as on a real server.
        for (Recipe r : new ArrayList<>(recipes.values())) {
            if (!(r instanceof ShapedRecipe shaped) || !shaped.matches(matrix)) continue;
            CraftingInventory inventory = new CraftingInventory(matrix, shaped.getResult());
            getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, shaped));
            result = inventory.getResult();
            break;
        }
        if (result == null) {
            print("[craft] nothing is crafted; the ingredients stay with " + name);
            return null;
        }
        for (ItemStack ingredient : matrix) if (ingredient != null) p.getInventory().removeItem(ingredient);
        hand(p, result);
        print("[craft] " + name + " crafts " + result);
        return result;
    }

    private static int count(Inventory inventory, Material m) {
        int n = 0;
        for (ItemStack s : inventory.getContents()) if (s != null && s.isSimilar(new ItemStack(m))) n += s.getAmount();
        return n;
    }

    /** Places the first barrel item in the player's inventory; a cancelled placement leaves air and the item. */
    public Block place(String name, int x, int y, int z) {
        Player p = player(name);
        ItemStack[] slots = p.getInventory().getContents();
        int i = 0;
        while (i < slots.length && (slots[i] == null || slots[i].getType() != Material.BARREL)) i++;
        if (i == slots.length) throw new IllegalArgumentException(name + " has no barrel");
        Block block = world.getBlockAt(x, y, z);
        if (block.getType() != Material.AIR) throw new IllegalArgumentException("The block is taken");
        ItemStack inHand = slots[i].clone();
        inHand.setAmount(1);
        block.setType(Material.BARREL);
        // The event is built from the block and the item alone, with no player, replaced state or
        // placed-against block as Bukkit's BlockPlaceEvent carries, and only barrels can be placed
        // this way.
        BlockPlaceEvent event = new BlockPlaceEvent(block, inHand);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(Material.AIR);
            return block;
        }
        slots[i].setAmount(slots[i].getAmount() - 1);
        if (slots[i].getAmount() == 0) p.getInventory().setItem(i, null);
        return block;
    }

    private Inventory container(int x, int y, int z) {
        if (world.getBlockAt(x, y, z).getState() instanceof InventoryHolder holder) return holder.getInventory();
        throw new IllegalArgumentException("No container at " + x + " " + y + " " + z);
    }

    public void open(String name, int x, int y, int z) {
        Player p = player(name);
        Inventory inventory = container(x, y, z);
        open.put(p, inventory);
        getPluginManager().callEvent(new InventoryOpenEvent(inventory, p));
    }

    private Inventory opened(Player p) {
        Inventory inventory = open.get(p);
        if (inventory == null) throw new IllegalArgumentException(p.getName() + " has no container open");
        return inventory;
    }

    public int put(String name, Material material, int amount) {
        Player p = player(name);
        return move(p.getInventory(), opened(p), material, amount);
    }

    public int take(String name, Material material, int amount) {
        Player p = player(name);
        return move(opened(p), p.getInventory(), material, amount);
    }

    public void close(String name) {
        Player p = player(name);
        getPluginManager().callEvent(new InventoryCloseEvent(opened(p), p));
        open.remove(p);
    }

    /** Moves up to amount items of the material, whole stacks with their meta; returns how many moved. */
    private static int move(Inventory from, Inventory to, Material material, int amount) {
        ItemStack[] slots = from.getContents();
        int moved = 0;
        for (int i = 0; i < slots.length && moved < amount; i++) {
            if (slots[i] == null || slots[i].getType() != material) continue;
            ItemStack part = slots[i].clone();
            part.setAmount(Math.min(amount - moved, slots[i].getAmount()));
            int fitted = part.getAmount();
            for (ItemStack left : to.addItem(part).values()) fitted -= left.getAmount();
            slots[i].setAmount(slots[i].getAmount() - fitted);
            if (slots[i].getAmount() == 0) from.setItem(i, null);
            moved += fitted;
            if (fitted < part.getAmount()) break;
        }
        return moved;
    }

    /** A hopper pushes items into the container (in) or pulls them out of it (out), unless the event is cancelled. */
    public int hopper(boolean in, int x, int y, int z, Material material, int amount) {
        Inventory container = container(x, y, z);
        Inventory hopper = new Inventory(null, 5);
        if (in) hopper.addItem(new ItemStack(material, amount));
        // Unlike Bukkit's InventoryMoveItemEvent, this event names no item being moved, and the
        // whole amount moves at once, where a real hopper moves one item per transfer by default.
        InventoryMoveItemEvent event = in
                ? new InventoryMoveItemEvent(hopper, container) : new InventoryMoveItemEvent(container, hopper);
        getPluginManager().callEvent(event);
        int moved = event.isCancelled() ? 0 : move(event.getSource(), event.getDestination(), material, amount);
        print("[hopper] " + moved + " " + material + (in ? " pushed in" : " pulled out")
                + (event.isCancelled() ? " (cancelled)" : ""));
        return moved;
    }

    /** Unless the event is cancelled the block becomes air; with drops on, its item and contents fall. */
    public void breakBlock(String name, int x, int y, int z) {
        player(name);
        Block block = world.getBlockAt(x, y, z);
        // The event carries no player, and the name is only checked to exist, whereas Bukkit's
        // BlockBreakEvent names the player breaking the block.
        BlockBreakEvent event = new BlockBreakEvent(block);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        List<ItemStack> drops = new ArrayList<>();
        if (event.isDropItems() && block.getType() != Material.AIR) {
            drops.add(new ItemStack(block.getType()));
            if (block.getState() instanceof InventoryHolder holder) {
                for (ItemStack s : holder.getInventory().getContents()) if (s != null) drops.add(s);
            }
        }
        block.setType(Material.AIR);
        for (ItemStack drop : drops) world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
    }

    /** The player takes every item lying on the ground, as far as the inventory holds them. */
    public void pickup(String name) {
        Player p = player(name);
        // Every item on the ground anywhere in the world is picked up, whereas on a real server a
        // player collects only items lying close by.
        List<ItemStack> ground = p.getWorld().getGroundItems();
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack item : ground) left.addAll(p.getInventory().addItem(item).values());
        ground.clear();
        ground.addAll(left);
    }

    public void setBlock(int x, int y, int z, Material material) { world.getBlockAt(x, y, z).setType(material); }

    public void look(String name, int x, int y, int z) { player(name).lookAt(world.getBlockAt(x, y, z)); }

    /** Time moves on tick by tick, each tick running the scheduler's due tasks. */
    public void waitTicks(long ticks) {
        for (long t = 0; t < ticks; t++) {
            for (World w : worlds.values()) w.setFullTime(w.getFullTime() + 1);
            getScheduler().tick();
        }
    }

    /** SENDER is a player's name or "console"; a command that plugin.yml declares goes to the plug-in. */
    public void command(String senderName, String label, String... args) {
        CommandSender sender = senderName.equals("console") ? console : player(senderName);
        String name = label.replaceFirst("^/", "").toLowerCase();
        // Only the lower-cased label is looked up among the plugin.yml commands, with no aliases
        // and no check of a declared permission, both of which Bukkit handles before calling
        // onCommand.
        if (!commands.containsKey(name)) {
            sender.sendMessage("Unknown command: " + name);
        } else if (!plugin.onCommand(sender, new Command(name), name, args)) {
            // The usage text is sent exactly as written, without Bukkit's replacement of <command>
            // by the label, and comes out as the word null when plugin.yml gives no usage.
            sender.sendMessage(String.valueOf(((Map<?, ?>) commands.get(name)).get("usage")));
        }
    }

    /** One console line. */
    void run(String[] a) {
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "give" -> give(a[1], material(a[2]), Integer.parseInt(a[3]));
            case "craft" -> {
                Material[] grid = new Material[9];
                for (int i = 0; i < 9; i++) grid[i] = material(a[2 + i]);
                craft(a[1], grid);
            }
            case "place" -> place(a[1], num(a[2]), num(a[3]), num(a[4]));
            case "open" -> open(a[1], num(a[2]), num(a[3]), num(a[4]));
            case "put" -> put(a[1], material(a[2]), num(a[3]));
            case "take" -> take(a[1], material(a[2]), num(a[3]));
            case "close" -> close(a[1]);
            case "hopper" -> {
                if (!a[1].equals("in") && !a[1].equals("out")) throw new IllegalArgumentException("in or out");
                hopper(a[1].equals("in"), num(a[2]), num(a[3]), num(a[4]), material(a[5]), num(a[6]));
            }
            case "break" -> breakBlock(a[1], num(a[2]), num(a[3]), num(a[4]));
            case "pickup" -> pickup(a[1]);
            case "setblock" -> setBlock(num(a[1]), num(a[2]), num(a[3]), material(a[4]));
            case "look" -> look(a[1], num(a[2]), num(a[3]), num(a[4]));
            case "wait" -> waitTicks(Long.parseLong(a[1]));
            case "cmd" -> command(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
            case "inv" -> printItems(a[1] + "'s inventory", player(a[1]).getInventory());
            case "show" -> {
                int x = num(a[1]), y = num(a[2]), z = num(a[3]);
                printItems("Contents at " + x + " " + y + " " + z, container(x, y, z));
                for (TextDisplay td : world.getEntitiesByClass(TextDisplay.class)) {
                    Location l = td.getLocation();
                    if (l.getBlockX() == x && l.getBlockZ() == z && l.getY() > y && l.getY() <= y + 3) {
                        print("  text display: " + ItemStack.plain(td.text()).replace("\n", " | "));
                    }
                }
            }
            default -> throw new IllegalArgumentException("Unknown line");
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }

    private void printItems(String title, Inventory inventory) {
        print(title + ":");
        for (ItemStack item : inventory.getContents()) {
            if (item == null) continue;
            print("  " + item);
            ItemMeta meta = item.getItemMeta();
            if (meta.lore() != null) for (Component line : meta.lore()) print("    " + ItemStack.plain(line));
            if (meta instanceof BookMeta book) {
                print("    title: " + ItemStack.plain(book.title()) + ", author: " + ItemStack.plain(book.author()));
                for (Component page : book.pages()) print("    page: " + ItemStack.plain(page).replace("\n", " / "));
            }
        }
    }

    /** Starts the server in the folder given first (target/server by default) and reads one line an action until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "target/server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            server.print("> " + line.trim());
            try {
                server.run(line.trim().split("\\s+"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                server.print("Cannot do that (" + e.getMessage() + "). " + USAGE);
            }
        }
        server.stop();
    }
}
