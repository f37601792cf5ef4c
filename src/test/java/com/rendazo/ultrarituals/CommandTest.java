/*
 * Checks the /ultrarituals command end to end. It covers files written on enable and display
 * cleanup on stop, and help and permission replies for op, non-op and console. It also covers the
 * one-ritual and two-altar limits, edit-mode setters and save validation, leaving without saving,
 * delete, list, reload and tab completion. Outputs are matched as substrings, and message counts
 * come from splitting the output on the message and subtracting one.
 */
package com.rendazo.ultrarituals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {

    @Test
    void enableWritesItsFilesAndDisableRemovesTheDisplays() {
        for (String name : new String[] {"config.yml", "messages.yml", "guis.yml", "animations/types.txt"}) {
            assertTrue(Files.exists(path(name)), name);
        }
        // Exactly 15 bundled animation .yml files are expected, so adding or removing one changes
        // this number.
        assertEquals(15, new File(path("animations").toFile(), ".").list((d, n) -> n.endsWith(".yml")).length);
        assertTrue(demo().contains("Ritual demo saved successfully!"));
        assertTrue(run("papi %ultrarituals_id_demo%").contains("demo"));
        assertTrue(run("entities").contains("ITEM_DISPLAY"));
        stop();
        // After stop no display entity of any kind remains in the world.
        assertFalse(run("entities").contains("DISPLAY"));
    }

    @Test
    void helpAndPermission() {
        assertTrue(run("player Steve op", "/ultrarituals").contains("--- UltraRituals Commands ---"));
        assertTrue(run("player Alex", "/ultrarituals list").contains("You don't have permission."));
        // The console may list but not create, since create answers that it is for players only.
        assertTrue(run("console ultrarituals create x").contains("[CONSOLE] Players only."));
        assertTrue(run("console ultrarituals list").contains("[CONSOLE] --- Configured Rituals ---"));
    }

    @Test
    void createEntersEditModeAndOnlyOneRitualIsAllowed() {
        assertTrue(run("player Steve op", "/ultrarituals create").contains("/ultrarituals create <name>"));
        assertTrue(demo().contains("You have entered EDIT MODE for ritual: demo"));
        // A second ritual is refused because the cap is 1.
        assertTrue(run("/ultrarituals create other").contains("Maximum rituals reached (1/1)"));
    }

    @Test
    void editModeSettingsAreSaved() throws Exception {
        String out = run("player Steve op", "/ultrarituals setspawn", "/ultrarituals setmob X",
                "/ultrarituals setcooldown 5", "/ultrarituals setdelay 5", "/ultrarituals setname X");
        // All five setters are refused outside edit mode.
        assertEquals(5, out.split("You must be in edit mode").length - 1);
        // Only x and 1.5 are rejected, so whole numbers are required; the later valid values 12
        // and 2 are what the file must hold.
        assertEquals(2, demo("/ultrarituals setcooldown x", "/ultrarituals setdelay 1.5", "/ultrarituals setcooldown 12",
                "/ultrarituals setdelay 2", "/ultrarituals setname &cBig Boss").split("Please enter a valid number.").length - 1);
        String saved = file("rituals/demo.yml");
        // The name is saved with its & code and quoted, since YAML would otherwise read a leading
        // & as an anchor.
        assertTrue(saved.contains("cooldown: 12") && saved.contains("spawn_delay: 2") && saved.contains("display_name: '&cBig Boss'"));
        assertTrue(saved.contains("mob: RitualBoss") && saved.contains("z: 5.0"));
    }

    @Test
    void aThirdAltarIsRefusedAndNotPlaced() {
        String out = run("player Steve op", "/ultrarituals create demo", "hold STONE 3", "place 1 64 0", "place 2 64 0", "place 3 64 0");
        assertEquals(2, out.split("Altar added to ritual demo!").length - 1);
        // The third placement is refused at the limit of 2, and its block stays air while the
        // second altar remains stone.
        assertTrue(out.contains("Maximum altars reached for this ritual (2/2)."));
        assertTrue(run("block 2 64 0", "block 3 64 0").contains("STONE minecraft:stone\nAIR"));
    }

    @Test
    void saveRefusesWithoutMobSpawnOrAltar() {
        run("player Steve op", "/ultrarituals create demo");
        // Save names one missing requirement at a time in the order mob, spawn, altar, and no file
        // exists until all are met.
        assertTrue(run("/ultrarituals save").contains("MOB is not defined"));
        run("/ultrarituals setmob RitualBoss");
        assertTrue(run("/ultrarituals save").contains("SPAWN is not defined"));
        run("/ultrarituals setspawn");
        assertTrue(run("/ultrarituals save").contains("You must place at least one Altar."));
        assertFalse(Files.exists(path("rituals/demo.yml")));
        run("hold STONE", "place 1 64 0");
        assertTrue(run("/ultrarituals save").contains("Ritual demo saved successfully!"));
        assertTrue(Files.exists(path("rituals/demo.yml")));
        // A successful save ends edit mode, so setters are refused again.
        assertTrue(run("/ultrarituals setmob X").contains("You must be in edit mode"));
    }

    @Test
    void editRefusesAnUnknownRitualAndASecondSession() {
        demo();
        assertTrue(run("/ultrarituals edit nope").contains("No ritual found with name 'nope'."));
        assertTrue(run("/ultrarituals edit demo").contains("Edit mode started for: demo"));
        assertTrue(run("/ultrarituals edit demo").contains("You are already in edit mode."));
    }

    @Test
    void leaveRemovesTheNewAltarsAndRestoresTheSavedRitual() throws Exception {
        demo();
        run("/ultrarituals edit demo", "hold STONE", "place 2 64 0");
        // The first leave only asks for confirmation; the second one discards the changes.
        assertTrue(run("/ultrarituals leave").contains("Use /ultrarituals leave again to confirm"));
        assertTrue(run("/ultrarituals leave").contains("You have left editing without saving."));
        // The stone placed during the session is removed and the ritual is back to its one saved
        // altar.
        assertTrue(run("block 2 64 0", "papi %ultrarituals_total_altars_demo%").contains("AIR minecraft:air\n1"));
        assertFalse(file("rituals/demo.yml").contains("x: 2.0"));
        // Exactly one item display remains, the one for the saved altar.
        assertEquals(1, run("entities").split("ITEM_DISPLAY").length - 1);
    }

    @Test
    void deleteRemovesAltarsFileAndEntry() {
        demo();
        assertTrue(run("/ultrarituals delete nope").contains("Ritual not found."));
        assertTrue(run("/ultrarituals delete demo").contains("Ritual 'demo' completely deleted."));
        // Delete also clears the altar block to air.
        assertTrue(run("block 0 64 0").contains("AIR"));
        assertFalse(Files.exists(path("rituals/demo.yml")));
    }

    @Test
    void listNamesTheRituals() {
        assertTrue(run("player Steve op", "/ultrarituals list").contains("No rituals created."));
        demo();
        assertTrue(run("/ultrarituals list").contains("- demo"));
    }

    @Test
    void reloadRereadsTheRitualFiles() throws Exception {
        demo();
        edit("rituals/demo.yml", "cooldown: -1", "cooldown: 77");
        assertTrue(run("/ultrarituals reload").contains("Plugin reloaded successfully!"));
        run("use 0 64 0", "tick 60", "kill RitualBoss");
        // After reload the 77-second cooldown is in effect; 76 or 77 is accepted because a second
        // may pass before the read.
        assertTrue(run("papi %ultrarituals_cooldown_demo%").matches("7[67]\\s*"));
    }

    @Test
    void tabCompletion() {
        demo();
        // The suggestions must match in this exact order.
        assertTrue(run("tab /ultrarituals se").contains("[setspawn, setmob, setcooldown, setdelay, setname]"));
        assertTrue(run("tab /ultrarituals delete ").contains("[demo]"));
        assertTrue(run("tab /ultrarituals setmob ").contains("[RitualBoss]"));
    }
}
