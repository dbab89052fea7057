// Stand-in for the host (MineColonies): a citizen's level in each skill; every skill starts at 1.
package com.minecolonies.core.entity.citizen.citizenhandlers;

import java.util.EnumMap;
import java.util.Map;

import com.minecolonies.api.entity.citizen.Skill;

public class CitizenSkillHandler {
    private final Map<Skill, Integer> levels = new EnumMap<>(Skill.class);

    public int getLevel(Skill skill) {
        return levels.getOrDefault(skill, 1);
    }

    public void incrementLevel(Skill skill, int amount) {
        levels.put(skill, getLevel(skill) + amount);
    }
}
