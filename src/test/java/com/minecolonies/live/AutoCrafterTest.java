/*
 * JUnit tests that start a fresh world with Example.start in each test, drive it with input lines
 * and ticks, and check what the crafter buildings learn and what they are asked to craft. Helpers
 * read state back: building finds colony 1's first building of a type, and recipes renders a
 * module's recipe tokens as RecipeStorage strings through the global recipe manager. tasks lists a
 * building's open PublicCrafting requests as item and craft count, and token registers a recipe
 * storage to obtain its token. The assertions compare these strings, so they depend on
 * RecipeStorage's toString and on namespaced item ids.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.PublicCrafting;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBlacksmith;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingGlassblower;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingSawmill;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingStonemason;

import mclive.Example;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AutoCrafterTest {
    private static <T> T building(Example example, Class<T> type) {
        // Throws NoSuchElementException when colony 1 has no building of that type; with several,
        // the first in the map's iteration order wins.
        return example.colony1.getServerBuildingManager().getBuildings().values().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static List<String> recipes(ICraftingBuildingModule module) {
        // Keeps the module's recipe order, which one test compares exactly.
        return module.getRecipes().stream().map(token -> IColonyManager.getInstance().getRecipeManager().getRecipe(token).toString()).toList();
    }

    private static ICraftingBuildingModule sawmillModule(Example example) {
        return example.sawmill.getFirstModuleOccurance(BuildingSawmill.CraftingModule.class);
    }

    /** The building's open crafting requests as "item x crafts". */
    private static List<String> tasks(Example example, AbstractBuilding building) {
        List<String> tasks = new ArrayList<>();
        for (var tokens : building.getOpenRequestsByRequestableType().values()) {
            for (IToken<?> token : tokens) {
                IRequest<?> request = example.colony1.getRequestManager().getRequestForToken(token);
                // Only PublicCrafting requests are listed; requests of any other kind are skipped.
                request.getRequestOfType(PublicCrafting.class).ifPresent(craft -> tasks.add(craft.getStack().getItem() + " x" + craft.getCount()));
            }
        }
        return tasks;
    }

    private static IToken<?> token(IRecipeStorage storage) {
        return IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(storage);
    }

    @Test
    void theSawmillLearnsPlanksAndIsAskedForThePlanksMissingFromWarehouseAndChests() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 1");
        // The supply frame is used on the chest at Example.CHEST, which holds 16 oak planks.
        example.run("use 5 64 5");
        example.run("tick 100");
        assertTrue(recipes(sawmillModule(example)).contains("RecipeStorage{[1x minecraft:oak_log] -> 4 minecraft:oak_planks}"));
        // The task list is passed as the failure message so a mismatch shows every open task.
        assertTrue(tasks(example, example.sawmill).contains("minecraft:oak_planks x50"), tasks(example, example.sawmill).toString());
    }

    @Test
    void theGlassblowersSmeltingTaskIsNotCancelledForItsCraftingModule() {
        Example example = Example.start();
        example.run("tick 200");
        // One glass per smelt, so 128 crafts equal the default glass minimum of 128 when no glass
        // is stored.
        assertEquals(List.of("minecraft:glass x128"), tasks(example, building(example, BuildingGlassblower.class)));
    }

    @Test
    void anOpenRequestTeachesItsRecipeAndCraftableIngredientsAndItsTaskIsKept() {
        Example example = Example.start();
        // With stock buffers off, the builder's open stairs request is the only demand left to
        // drive crafting.
        example.run("/mclive automation buffers false");
        example.run("tick 100");
        // Order matters here: the requested stairs recipe comes first, then the planks recipe it
        // needs as an ingredient.
        assertEquals(List.of("RecipeStorage{[6x minecraft:oak_planks] -> 4 minecraft:oak_stairs}", "RecipeStorage{[1x minecraft:oak_log] -> 4 minecraft:oak_planks}"),
            recipes(sawmillModule(example)));
        assertEquals(List.of("minecraft:oak_stairs x8", "minecraft:oak_planks x2"), tasks(example, example.sawmill));
        var before = example.sawmill.getOpenRequestsByRequestableType();
        example.run("tick 200");
        // Equal request maps after 200 more ticks mean the same tokens are still open, so the
        // tasks were kept rather than cancelled and reopened.
        assertEquals(before, example.sawmill.getOpenRequestsByRequestableType());
    }

    @Test
    void eachCrafterKindResolvesItsItems() {
        Example example = Example.start();
        String[][] cases = {{"oak_planks", "SAWMILL / wood construction output"}, {"stone_bricks", "STONEMASON / stone construction output"},
            {"iron_pickaxe", "BLACKSMITH / equipment output"}, {"iron_helmet", "BLACKSMITH / equipment output"}, {"stone", "SMELTERY / smelting output"},
            {"glass", "GLASSBLOWER / glass output"},
            {"glass_bottle", "GLASSBLOWER / glass output"}, {"bread", "COOK / food output"}, {"piston", "MECHANIC / mechanical output"}};
        for (String[] each : cases) {
            List<String> lines = example.run("/mclive explain " + each[0]);
            // Only the first three reply lines are compared: the item, the colony id with its
            // name, and the crafter that resolves it.
            assertEquals(List.of("[Op] Item: minecraft:" + each[0], "[Op] Colony: " + example.colony1.getID() + " (Riverside)", "[Op] Resolved: " + each[1]),
                lines.subList(0, 3));
        }
        // For iron_bars, only a line ending with its accepted mark is required; no crafter is
        // checked.
        assertTrue(example.run("/mclive explain iron_bars").stream().anyMatch(line -> line.endsWith("accepted (minecraft:iron_bars)")));
        // An upper-case id is rejected as invalid before lookup, while a valid unknown path is
        // reported with the minecraft namespace added.
        assertEquals(List.of("[Op] Invalid item id: Glass"), example.run("/mclive explain Glass"));
        assertEquals(List.of("[Op] Unknown item id: minecraft:nosuch"), example.run("/mclive explain nosuch"));
    }

    @Test
    void toolAndBrickRequestsAreTaughtToTheBlacksmithAndTheStonemason() {
        Example example = Example.start();
        // Besides the stack request made in Example, the builder asks for a pickaxe tool and for 4
        // brick stairs.
        example.builder.createRequest(new Tool(new EquipmentTypeEntry(ResourceLocation.fromNamespaceAndPath("minecolonies", "pickaxe")), 0, 2, ItemStack.EMPTY), false);
        example.builder.createRequest(new Stack(new ItemStack(Example.item("brick_stairs")), 4), false);
        example.run("tick 100");
        BuildingBlacksmith blacksmith = building(example, BuildingBlacksmith.class);
        assertTrue(recipes(blacksmith.getFirstModuleOccurance(BuildingBlacksmith.CraftingModule.class)).contains(
            "RecipeStorage{[3x minecraft:iron_ingot, 2x minecraft:stick] -> 1 minecraft:iron_pickaxe}"));
        assertEquals(List.of("minecraft:iron_pickaxe x2"), tasks(example, blacksmith));
        BuildingStonemason stonemason = building(example, BuildingStonemason.class);
        assertTrue(recipes(stonemason.getFirstModuleOccurance(BuildingStonemason.CraftingModule.class)).contains(
            "RecipeStorage{[6x minecraft:bricks] -> 4 minecraft:brick_stairs}"));
    }

    @Test
    void aGoneNeedCancelsTheWaitingTaskAndItsRecipeIsPrunedAfterTheGraceOnly() {
        Example example = Example.start();
        ICraftingBuildingModule module = sawmillModule(example);
        // A ladder recipe (7 sticks to 3 ladders) is added by hand so the test can show that
        // pruning spares recipes added this way.
        IToken<?> ladder = token(RecipeStorage.builder().withInputs(List.of(new ItemStorage(new ItemStack(Example.item("stick"), 7), 7)))
            .withPrimaryOutput(new ItemStack(Example.item("ladder"), 3)).build());
        module.addRecipe(ladder);
        example.run("tick 100");
        String stick = "RecipeStorage{[2x minecraft:oak_planks] -> 4 minecraft:stick}";
        assertTrue(recipes(module).contains(stick));
        // 32 crafts of 4 sticks give 128, the default stick minimum, since no sticks are stored.
        assertTrue(tasks(example, example.sawmill).contains("minecraft:stick x32"));

        // Dropping the stick minimum to 0 removes the need; within 100 ticks the stick task is
        // gone but its recipe stays.
        example.run("/mclive automation stock set stick 0");
        example.run("tick 100");
        assertTrue(tasks(example, example.sawmill).stream().noneMatch(task -> task.startsWith("minecraft:stick")));
        assertTrue(recipes(module).contains(stick));
        // After 6000 more ticks the taught stick recipe is pruned, while the hand-added ladder
        // recipe is still present.
        example.run("tick 6000");
        assertTrue(!recipes(module).contains(stick) && module.getRecipes().contains(ladder));
    }

    @Test
    void unsafeRecipesAndCraftingRequestsAreRemoved() {
        Example example = Example.start();
        // A recipe with an output but no inputs.
        IToken<?> empty = token(RecipeStorage.builder().withPrimaryOutput(new ItemStack(Example.item("stick"), 4)).build());
        sawmillModule(example).addRecipe(empty);
        // Two crafting requests the automation must cancel: one for an empty stack, and one with a
        // count of 0.
        IToken<?> nothing = example.sawmill.createRequest(new PublicCrafting(ItemStack.EMPTY, 1, 1, null), false);
        IToken<?> zero = example.sawmill.createRequest(new PublicCrafting(new ItemStack(Example.item("oak_planks"), 4), 0, 1, null), false);
        example.run("tick 100");
        assertTrue(!sawmillModule(example).getRecipes().contains(empty));
        assertEquals(RequestState.CANCELLED, example.colony1.getRequestManager().getRequestForToken(nothing).getState());
        assertEquals(RequestState.CANCELLED, example.colony1.getRequestManager().getRequestForToken(zero).getState());
    }

    @Test
    void switchedOffAutomationTeachesAndRequestsNothing() {
        Example example = Example.start();
        // With automation disabled, 200 ticks leave the sawmill with no recipes and no tasks.
        example.run("/mclive automation enable false");
        example.run("tick 200");
        assertEquals(List.of(), sawmillModule(example).getRecipes());
        assertEquals(List.of(), tasks(example, example.sawmill));
    }
}
