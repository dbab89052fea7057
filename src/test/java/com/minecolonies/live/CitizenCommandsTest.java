/*
 * Exercises the /mclive maxskills and /mclive citizen commands, each test on a fresh Example
 * world, checking both the chat lines that run returns and the citizen state that results.
 * allSkillsAt reads every skill of every citizen in one colony. This lets a test assert that a
 * command raised one colony to 99 while the other stayed at 1. The citizen tests cover listing,
 * restarting the nearest citizen or one by id, an unknown id, and a player named Cam with no
 * citizen in range.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.entity.citizen.Skill;

import mclive.Example;

import org.junit.jupiter.api.Test;

class CitizenCommandsTest {
    /**
     * Returns false at the first citizen and skill whose level differs from the given one. A
     * colony with no citizens yields true, because neither loop body runs.
     */
    private static boolean allSkillsAt(IColony colony, int level) {
        for (ICitizenData citizen : colony.getCitizenManager().getCitizens()) {
            for (Skill skill : Skill.values()) {
                if (citizen.getCitizenSkillHandler().getLevel(skill) != level) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    void maxSkillsRaisesEverySkillOfTheClosestColonyTo99() {
        Example example = Example.start();
        // With no argument the command acts on colony1 only. The 4 in the message matches the four
        // citizens printed by the citizen list test below, and colony2 stays at level 1.
        assertEquals(List.of("[Op] Maxed skills for 4 citizens in colony " + example.colony1.getID() + " (Riverside)."), example.run("/mclive maxskills"));
        assertTrue(allSkillsAt(example.colony1, 99));
        assertTrue(allSkillsAt(example.colony2, 1));
    }

    @Test
    void maxSkillsCoversAllColoniesOrOneById() {
        Example example = Example.start();
        int second = example.colony2.getID();
        assertEquals(List.of("[Op] Maxed skills for 2 citizens in colony " + second + " (Hilltop)."), example.run("/mclive maxskills colony " + second));
        assertTrue(allSkillsAt(example.colony2, 99) && allSkillsAt(example.colony1, 1));
        assertEquals(List.of("[Op] MineColonies colony 999 was not found in this dimension."), example.run("/mclive maxskills colony 999"));
        // A zero id is rejected by the argument's lower bound of 1 before any colony lookup,
        // unlike 999, which parses but matches no colony.
        assertEquals(List.of("[Op] Integer must not be less than 1, found 0"), example.run("/mclive maxskills colony 0"));
        // The total of 6 citizens across 2 colonies is colony1's 4 plus colony2's 2.
        assertEquals(List.of("[Op] Maxed skills for 6 citizens across 2 colonies."), example.run("/mclive maxskills all"));
        assertTrue(allSkillsAt(example.colony1, 99));
    }

    @Test
    void citizensAreListedAndRestartedNearestOrById() {
        Example example = Example.start();
        assertEquals(List.of("[Op] Citizens in colony " + example.colony1.getID() + " (Riverside):", "[Op] #1 Ada Stone", "[Op] #2 Ben Miller",
            "[Op] #3 Cleo Hart", "[Op] #4 Dora Quill"), example.run("/mclive citizen list"));

        // Restart with no id picks #1 Ada Stone and marks her both paused and restart-scheduled,
        // while Ben Miller is not paused until he is restarted by id 2.
        assertEquals(List.of("[Op] Scheduled MineColonies restart for citizen #1 Ada Stone. They should recover on the next AI tick."),
            example.run("/mclive citizen restart"));
        ICitizenData ada = example.colony1.getCitizenManager().getCivilian(1);
        ICitizenData ben = example.colony1.getCitizenManager().getCivilian(2);
        assertTrue(ada.isPaused() && ada.isRestartScheduled());
        assertFalse(ben.isPaused());
        example.run("/mclive citizen restart 2");
        assertTrue(ben.isPaused() && ben.isRestartScheduled());
        assertEquals(List.of("[Op] Citizen #99 was not found in colony " + example.colony1.getID() + "."), example.run("/mclive citizen restart 99"));

        // After the acting player switches to Cam, the no-argument restart finds no citizen within
        // 16 blocks and replies with a hint naming the list and id forms.
        example.run("as Cam");
        assertEquals(List.of("[Cam] No MineColonies citizen found within 16 blocks. Use /mclive citizen list then /mclive citizen restart <id>."),
            example.run("/mclive citizen restart"));
    }
}
