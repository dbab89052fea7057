/*
 * Builds a small scripted MineColonies world and drives it from text lines. The constructor
 * registers tags, recipes and research, then adds three players, two colonies, citizens, buildings
 * with racks, stored items, one open request and two placed block entities. start sets the client
 * dist and loads mods before the constructor runs. main and the tests pass lines to run, which
 * dispatches on the first word and then drains queued server tasks. It ends by appending each
 * player's chat messages that no earlier line has reported. The acting player field and the
 * client's player are kept the same, so item use, screens and commands see one actor.
 */
package mclive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;
import com.minecolonies.core.colony.buildings.modules.LivingBuildingModule;
import com.minecolonies.core.colony.buildings.workerbuildings.*;
import com.minecolonies.core.research.GlobalResearch;
import com.minecolonies.core.research.GlobalResearchTree;
import com.minecolonies.core.tileentities.TileEntityRack;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Plays the host: lays out a small world, loads the mod through the stand-in loader and runs input
 * lines as the acting player (Op, an operator standing in colony 1, at first).
 */
public final class Example {
    /**
     * The constructor fills this chest with 16 oak planks and 20 sand; an input line such as "use
     * 5 64 5" targets it.
     */
    public static final BlockPos CHEST = new BlockPos(5, 64, 5);
    /**
     * Holds a plain block entity that is not a Container, so use reports no block contents for
     * this position.
     */
    public static final BlockPos NOT_A_CONTAINER = new BlockPos(6, 64, 5);

    /**
     * Field initialisers run in order, so the server must exist before level and the players are
     * derived from it.
     */
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    /**
     * Keyed by name in insertion order, so collected messages come out as Op, Sam, Cam; the as
     * command looks names up here.
     */
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public final Colony colony1;
    public final Colony colony2;
    public final BuildingBuilder builder;
    public final AbstractBuilding residence;
    public final BuildingWareHouse warehouse1;
    public final BuildingWareHouse warehouse2;
    public final BuildingSawmill sawmill;
    public final BuildingUniversity university;
    /**
     * The acting player for hold, use and slash commands; only the as command changes it, and it
     * also updates the client's player.
     */
    public ServerPlayer player;
    /**
     * Number of each player's messages already returned by run; the next run starts reading at
     * this index, so each message is reported once.
     */
    private final Map<ServerPlayer, Integer> shown = new HashMap<>();

    private Example() {
        addRecipesAndTags();
        addResearch();
        player = addPlayer("Op", new BlockPos(2, 64, 2), GameType.SURVIVAL, 4);
        addPlayer("Sam", new BlockPos(3, 64, 3), GameType.SURVIVAL, 0);
        addPlayer("Cam", new BlockPos(40, 64, 40), GameType.CREATIVE, 0);
        // The client's player is set to Op and no screen is open, so the screen command answers
        // that none is open until an item use opens one.
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().setScreen(null);

        // Colony 1, centred at the origin and owned by Op; every building, citizen and the chest
        // below are placed around it.
        colony1 = ColonyManager.INSTANCE.createColony(level, "Riverside", new BlockPos(0, 64, 0), player);
        // Ada becomes the builder's worker, Ben and Cleo become warehouse1's couriers, and Dora
        // becomes the university's worker.
        var ada = colony1.getCitizenManager().createCitizen("Ada Stone", new BlockPos(4, 64, 4));
        var ben = colony1.getCitizenManager().createCitizen("Ben Miller", new BlockPos(6, 64, 4));
        var cleo = colony1.getCitizenManager().createCitizen("Cleo Hart", new BlockPos(8, 64, 4));
        var dora = colony1.getCitizenManager().createCitizen("Dora Quill", new BlockPos(30, 64, 2));

        builder = build(new BuildingBuilder(colony1, new BlockPos(10, 64, 0)), 3);
        builder.assignCitizen(ada);
        // A residence made from an anonymous AbstractBuilding subclass whose instance initialiser
        // registers a LivingBuildingModule on it.
        residence = build(new AbstractBuilding(colony1, new BlockPos(10, 64, 10), 4) {
            {
                registerModule(new LivingBuildingModule(this));
            }
        }, 1);
        // warehouse1 gets two racks, above its origin and one block east of that; warehouse2 gets
        // one rack.
        warehouse1 = build(new BuildingWareHouse(colony1, new BlockPos(20, 64, 0)), 3, new BlockPos(20, 65, 0), new BlockPos(21, 65, 0));
        warehouse2 = build(new BuildingWareHouse(colony1, new BlockPos(20, 64, 20)), 1, new BlockPos(20, 65, 20));
        warehouse1.getFirstModuleOccurance(CourierAssignmentModule.class).assignCitizen(ben);
        warehouse1.getFirstModuleOccurance(CourierAssignmentModule.class).assignCitizen(cleo);
        // The crafters sit four blocks apart along x=30 at level 1; only the sawmill and the
        // university keep a field, and the tests find the others by type.
        sawmill = build(new BuildingSawmill(colony1, new BlockPos(30, 64, 10)), 1);
        build(new BuildingStonemason(colony1, new BlockPos(30, 64, 14)), 1);
        build(new BuildingBlacksmith(colony1, new BlockPos(30, 64, 18)), 1);
        build(new BuildingStoneSmeltery(colony1, new BlockPos(30, 64, 22)), 1);
        build(new BuildingMechanic(colony1, new BlockPos(30, 64, 26)), 1);
        build(new BuildingGlassblower(colony1, new BlockPos(30, 64, 30)), 1);
        build(new BuildingKitchen(colony1, new BlockPos(30, 64, 34)), 1);
        university = build(new BuildingUniversity(colony1, new BlockPos(30, 64, 0)), 1, new BlockPos(30, 65, 0));
        university.assignCitizen(dora);

        // All starting stock goes into warehouse1; its 5 books cover the 3 books that the literacy
        // research costs.
        store(warehouse1, "cobblestone", 1500);
        store(warehouse1, "oak_planks", 40);
        store(warehouse1, "oak_log", 10);
        store(warehouse1, "book", 5);
        // One open builder request for 16 oak stairs, which the oak_stairs recipe (6 planks to 4
        // stairs) can supply.
        builder.createRequest(new Stack(new ItemStack(item("oak_stairs")), 16), false);

        ChestBlockEntity chest = new ChestBlockEntity(CHEST);
        chest.setItem(0, new ItemStack(item("oak_planks"), 16));
        chest.setItem(1, new ItemStack(item("sand"), 20));
        level.setBlockEntity(chest);
        level.setBlockEntity(new BlockEntity(NOT_A_CONTAINER));

        // Colony 2 lies 100 blocks away on both x and z, is also owned by Op, and has two citizens
        // but no buildings.
        colony2 = ColonyManager.INSTANCE.createColony(level, "Hilltop", new BlockPos(100, 64, 100), player);
        colony2.getCitizenManager().createCitizen("Eli Frost", new BlockPos(100, 64, 102));
        colony2.getCitizenManager().createCitizen("Fay Brook", new BlockPos(102, 64, 100));
    }

    /** Loads the mod (once per game) and lays out a new world; the game runs as an integrated client. */
    public static Example start() {
        // The dist is set before loadMods because mod loading can read it to pick client-side
        // setup.
        FMLEnvironment.dist = Dist.CLIENT;
        ModLoader.loadMods();
        return new Example();
    }

    public static void main(String[] args) throws IOException {
        // The simple logger reads these properties when it first initialises, so they are set
        // before start loads anything that logs.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        Example example = start();
        System.out.println("World ready. Players: Op (operator, in colony 1), Sam (survival, no rights), Cam (creative, no rights). Acting as Op.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Blank lines and lines starting with # are skipped as comments; every other line is
            // echoed with "> " before its output.
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                try {
                    example.run(line).forEach(System.out::println);
                } catch (RuntimeException e) {
                    System.out.println("Could not run '" + line + "': " + e);
                }
            }
        }
    }

    /** Runs one input line and returns what it printed, the players' new messages included. */
    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        // The line is trimmed and split on runs of spaces, so "tick   5" gives the words tick and
        // 5.
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "tick" -> {
                // The tick count defaults to 1; a non-numeric count throws NumberFormatException,
                // which main reports for that line.
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tickServer();
                }
                out.add("Ticked " + ticks + " (tick count " + server.getTickCount() + ", day time " + level.getDayTime() + ")");
            }
            case "hold" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(words[1]));
                // An id that resolves to air empties the main hand rather than holding an air
                // stack; the count defaults to 1.
                player.setItemInHand(InteractionHand.MAIN_HAND, item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1));
                out.add(player.getGameProfile().getName() + " holds " + player.getMainHandItem());
            }
            case "use" -> out.add(use(words));
            case "screen" -> out.addAll(screen());
            // The label is the rest of the line after the word click, so a label with spaces such
            // as "Next page" stays whole.
            case "click" -> out.add(click(line.trim().substring("click".length()).trim()));
            case "restart" -> {
                int saved = 0;
                // Saves the data storage of every level and sums the counts that save returns.
                for (ServerLevel each : server.getAllLevels()) {
                    saved += each.getDataStorage().save();
                }
                out.add("Restarted: saved " + saved + " saved data; they load back from their tags when next used");
            }
            case "as" -> {
                // An unknown name keeps the current player, and the reply still names whoever is
                // acting.
                player = players.getOrDefault(words[1], player);
                Minecraft.getInstance().player = player;
                out.add("Acting as " + player.getGameProfile().getName());
            }
            default -> {
                if (line.startsWith("/")) {
                    // The line keeps its leading slash because performPrefixedCommand strips it
                    // itself. A command adds no line of its own here; its replies arrive through
                    // the player messages collected below.
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
                } else {
                    out.add("Unknown input: " + line);
                }
            }
        }
        // Runs tasks queued while handling the line first, so replies produced by those tasks land
        // in this line's output.
        server.runAllTasks();
        for (ServerPlayer each : players.values()) {
            List<String> messages = each.getMessages();
            // Only messages past the stored index are added, then the index moves to the end. For
            // example, if Op has 3 messages and 1 was shown, messages 2 and 3 are added and the
            // index becomes 3.
            for (int i = shown.getOrDefault(each, 0); i < messages.size(); i++) {
                out.add("[" + each.getGameProfile().getName() + "] " + messages.get(i));
            }
            shown.put(each, messages.size());
        }
        return out;
    }

    private String use(String[] words) {
        // With fewer than three coordinates, the main-hand item is used in the air and the hand
        // takes the returned stack, which can differ from the one used.
        if (words.length < 4) {
            var result = player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
            player.setItemInHand(InteractionHand.MAIN_HAND, result.object());
            return "Used " + result.object() + ": " + result.result();
        }
        // Words after the three coordinates are flags; only "offhand" and "sneak" are recognised,
        // and others are ignored.
        List<String> flags = List.of(words).subList(4, words.length);
        InteractionHand hand = flags.contains("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // The two hands' stacks are swapped, so the former main-hand item is used from the off
        // hand; the swap is not undone afterwards.
        if (hand == InteractionHand.OFF_HAND) {
            ItemStack main = player.getMainHandItem();
            player.setItemInHand(InteractionHand.MAIN_HAND, player.getItemInHand(InteractionHand.OFF_HAND));
            player.setItemInHand(InteractionHand.OFF_HAND, main);
        }
        // Sneaking holds only for this use and is cleared right after, so later lines do not
        // inherit it.
        player.setShiftKeyDown(flags.contains("sneak"));
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        var result = player.getItemInHand(hand).useOn(new UseOnContext(player, hand, pos));
        player.setShiftKeyDown(false);
        String contents = "";
        // For a container block, the report lists its non-empty slots after the use.
        if (level.getBlockEntity(pos) instanceof Container container) {
            List<ItemStack> items = new ArrayList<>();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                items.add(container.getItem(slot));
            }
            contents = " | block holds " + items.stream().filter(stack -> !stack.isEmpty()).toList();
        }
        // The inventory count is for the main-hand item, or for the used hand's item when the main
        // hand ended up empty.
        return "Used on " + pos.toShortString() + ": " + result + " | main hand " + player.getMainHandItem()
            + " | off hand " + player.getItemInHand(InteractionHand.OFF_HAND) + " | in inventory " + countInInventory(player.getMainHandItem().isEmpty() ? player.getItemInHand(hand) : player.getMainHandItem()) + contents;
    }

    private int countInInventory(ItemStack like) {
        // Counts the off-hand slot when it holds the same item, plus every main-inventory stack of
        // that item; armour slots are not counted, and an empty like adds nothing from the main
        // inventory.
        int count = player.getInventory().offhand.get(0).is(like.getItem()) ? player.getInventory().offhand.get(0).getCount() : 0;
        for (ItemStack stack : player.getInventory().items) {
            count += !like.isEmpty() && stack.is(like.getItem()) ? stack.getCount() : 0;
        }
        return count;
    }

    private List<String> screen() {
        var screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return List.of("No screen is open.");
        }
        GuiGraphics graphics = new GuiGraphics();
        // The graphics object records draws, which are read back below; the pointer at -1,-1 lies
        // off the screen area and the partial tick is 0.
        screen.render(graphics, -1, -1, 0);
        List<String> out = new ArrayList<>();
        out.add("Screen " + screen.getTitle().getString() + ":");
        // Text draws are listed as text, and image draws are listed by texture location and
        // flagged when the resource manager has no such resource; other draw kinds are skipped.
        for (GuiGraphics.Drawn drawn : graphics.drawn()) {
            if (drawn.kind().equals("text")) {
                out.add("  " + drawn.text());
            } else if (drawn.kind().equals("blit")) {
                // As the game's texture manager does, the location is read as the file's full path.
                boolean found = Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.tryParse(drawn.text())).isPresent();
                out.add("  image " + drawn.text() + (found ? "" : " (missing texture)"));
            }
        }
        // Widget labels are shown in brackets, in the order the screen's renderables list holds
        // them.
        out.add("  widgets: " + screen.renderables().stream().map(widget -> "[" + widget.getMessage().getString() + "]").toList());
        return out;
    }

    private String click(String label) {
        var screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return "No screen is open.";
        }
        for (AbstractButton widget : screen.renderables()) {
            // Both sides replace the Unicode minus sign with an ASCII hyphen, so typing "-1"
            // matches a button labelled with "−1"; only the first match is clicked.
            if (widget.getMessage().getString().replace('−', '-').equals(label.replace('−', '-'))) {
                // Clicks the widget's centre with button 0. For example, x=10 and width 20 give
                // 20.0.
                screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
                return "Clicked " + label;
            }
        }
        return "No widget labelled " + label;
    }

    private ServerPlayer addPlayer(String name, BlockPos pos, GameType mode, int permissionLevel) {
        // The UUID is derived from the name bytes, so a given name always gets the same UUID; the
        // player stands at the centre of the given block.
        ServerPlayer added = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        added.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        added.setGameMode(mode);
        // Level 4 makes Op an operator, and level 0 leaves Sam and Cam without command rights.
        added.setPermissionLevel(permissionLevel);
        server.getPlayerList().placeNewPlayer(added);
        players.put(name, added);
        return added;
    }

    /**
     * Sets the building level, then places a rack block entity at each given position and
     * registers it as one of the building's containers. Returns the building as registered with
     * its colony's building manager, typed as the caller built it.
     */
    private <B extends AbstractBuilding> B build(B building, int buildingLevel, BlockPos... racks) {
        building.setBuildingLevel(buildingLevel);
        for (BlockPos rack : racks) {
            level.setBlockEntity(new TileEntityRack(rack));
            building.addContainerPosition(rack);
        }
        return ((Colony) building.getColony()).getServerBuildingManager().addNewBuilding(building);
    }

    /** Puts items into a building's racks. */
    public static void store(AbstractBuilding building, String item, int count) {
        // Adds a single stack whose count may exceed a normal stack size, such as 1500
        // cobblestone.
        com.minecolonies.api.util.InventoryUtils.addItemStackToProviderWithResult(building, new ItemStack(item(item), count));
    }

    public static Item item(String path) {
        // Looks up the path in the minecraft namespace; for example, item("sand") is
        // minecraft:sand.
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path));
    }

    private void addRecipesAndTags() {
        tag(ItemTags.PLANKS, "oak_planks", "spruce_planks", "birch_planks");
        tag(ItemTags.LOGS, "oak_log", "spruce_log", "birch_log");
        // oak_logs is a separate tag that holds only oak_log, so the planks recipe below turns oak
        // logs, and no other log, into oak planks.
        tag(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("oak_logs")), "oak_log");
        tag(ItemTags.WOODEN_STAIRS, "oak_stairs");
        tag(ItemTags.WOODEN_SLABS, "oak_slab");
        tag(ItemTags.SIGNS, "oak_sign");
        tag(ItemTags.STAIRS, "oak_stairs", "stone_brick_stairs", "brick_stairs");
        tag(ItemTags.SLABS, "oak_slab", "stone_brick_slab", "brick_slab");
        tag(ItemTags.WALLS, "stone_brick_wall", "brick_wall");
        tag(ItemTags.STONE_BRICKS, "stone_bricks");
        crafting("oak_planks", 4, Ingredient.of(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("oak_logs"))));
        // Sticks accept any two items from the planks tag, so spruce and birch planks also
        // qualify.
        crafting("stick", 4, Ingredient.of(ItemTags.PLANKS), Ingredient.of(ItemTags.PLANKS));
        // planks(6) repeats one oak_planks ingredient six times, giving a recipe of 6 planks to 4
        // stairs.
        crafting("oak_stairs", 4, planks(6));
        crafting("torch", 4, Ingredient.of(item("coal")), Ingredient.of(item("stick")));
        crafting("stone_bricks", 4, Ingredient.of(item("stone")), Ingredient.of(item("stone")), Ingredient.of(item("stone")), Ingredient.of(item("stone")));
        crafting("bread", 1, Ingredient.of(item("wheat")), Ingredient.of(item("wheat")), Ingredient.of(item("wheat")));
        crafting("glass_pane", 16, Ingredient.of(item("glass")), Ingredient.of(item("glass")), Ingredient.of(item("glass")),
            Ingredient.of(item("glass")), Ingredient.of(item("glass")), Ingredient.of(item("glass")));
        crafting("glass_bottle", 3, Ingredient.of(item("glass")), Ingredient.of(item("glass")), Ingredient.of(item("glass")));
        crafting("iron_pickaxe", 1, Ingredient.of(item("iron_ingot")), Ingredient.of(item("iron_ingot")), Ingredient.of(item("iron_ingot")),
            Ingredient.of(item("stick")), Ingredient.of(item("stick")));
        // Furnace recipes get explicit ids; raw iron has both a smelting and a blasting recipe to
        // iron ingots, under different ids.
        add("smelt_glass", new SmeltingRecipe(Ingredient.of(item("sand")), new ItemStack(item("glass"))));
        add("smelt_stone", new SmeltingRecipe(Ingredient.of(item("cobblestone")), new ItemStack(item("stone"))));
        add("smelt_iron", new SmeltingRecipe(Ingredient.of(item("raw_iron")), new ItemStack(item("iron_ingot"))));
        add("blast_iron", new BlastingRecipe(Ingredient.of(item("raw_iron")), new ItemStack(item("iron_ingot"))));
        add("cook_beef", new SmeltingRecipe(Ingredient.of(item("beef")), new ItemStack(item("cooked_beef"))));
    }

    private static Ingredient[] planks(int count) {
        Ingredient[] ingredients = new Ingredient[count];
        // Every slot holds the same Ingredient instance.
        java.util.Arrays.fill(ingredients, Ingredient.of(item("oak_planks")));
        return ingredients;
    }

    private static void tag(TagKey<Item> tag, String... items) {
        BuiltInRegistries.ITEM.bindTag(tag, java.util.Arrays.stream(items).map(Example::item).toList());
    }

    private void crafting(String output, int count, Ingredient... ingredients) {
        // Every crafting recipe here is shapeless and registered under its output's path as id, so
        // there is one crafting recipe per output.
        add(output, new ShapelessRecipe(new ItemStack(item(output), count), List.of(ingredients)));
    }

    private void add(String id, Recipe<?> recipe) {
        server.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), recipe));
    }

    private static void addResearch() {
        ResourceLocation branch = ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian");
        ResourceLocation literacy = ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian/literacy");
        // Literacy has no parent and costs 3 books; studious names literacy as its parent and
        // costs 8 paper, both in the civilian branch.
        GlobalResearchTree.INSTANCE.addResearch(new GlobalResearch(literacy, branch, null, 1, 1,
            List.of(new SizedIngredient(Ingredient.of(item("book")), 3)), List.of()));
        GlobalResearchTree.INSTANCE.addResearch(new GlobalResearch(ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian/studious"), branch, literacy, 2, 1,
            List.of(new SizedIngredient(Ingredient.of(item("paper")), 8)), List.of()));
    }
}
