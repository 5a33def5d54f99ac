// Stands in for Minecraft's Scoreboard (class_269): objectives and teams.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_269 {
    public final List<class_266> objectives = new ArrayList<>();
    public final List<class_268> teams = new ArrayList<>();

    public List<class_266> method_1151() {
        return objectives;
    }

    public List<class_268> method_1159() {
        return teams;
    }
}
