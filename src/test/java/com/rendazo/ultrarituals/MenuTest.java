/*
 * Drives the altar settings menu through console lines and checks both the printed menu and
 * rituals/demo.yml. Each test starts with demo() in a fresh temporary folder, then has Steve sneak
 * and use the anchor at 0 64 0. "click N" presses slot N, and "right" makes it a right click. The
 * console keeps its state between run calls, so an open menu stays open for the next call, while
 * each call returns only what its own lines printed.
 */
package com.rendazo.ultrarituals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MenuTest extends PluginTest {

    @Test
    void configMenuOpensForASneakingAdminWithTheAltarsValues() {
        demo();
        String menu = run("sneak on", "use 0 64 0");
        assertTrue(menu.contains("opens menu: Altar Configuration"));
        // Each entry reads slot, material, name and shown value. Slot 28 shows Disabled because
        // demo() clicked it once, turning the cinematic off.
        for (String button : new String[] {"10 DIAMOND \"Required Item\" Current: DIAMOND", "11 ENDER_EYE \"Waiting Animation\" Current: None",
                "16 BOOK \"Ritual\" Current: demo", "19 ITEM_FRAME \"Item Scale\" Current: 1.00", "21 GLOWSTONE \"Light Level\" Current: 15",
                "28 ENDER_PEARL \"Cinematic Insertion\" Status: Disabled", "30 ELYTRA \"Activation Mode\" Mode: Drop (Inside)"}) {
            assertTrue(menu.contains(button), button);
        }
        // The next lines act as Alex, who joined without op, so the same sneak and use prints no
        // menu.
        assertFalse(run("player Alex", "sneak on", "use 0 64 0").contains("opens menu"));
    }

    @Test
    void clickingAnOwnItemSetsOneAsTheOffering() throws Exception {
        // demo() returns all its lines printed; "click inv 0" took the five held diamonds, yet the
        // file keeps an amount of 1.
        assertTrue(demo().contains("Required item set."));
        assertTrue(file("rituals/demo.yml").contains("item:\n      type: DIAMOND\n      amount: 1"));
    }

    @Test
    void numberButtonsRaiseAndLowerAndAreSaved() throws Exception {
        demo();
        // Left click raises and right click lowers: scale 1.00 goes to 1.10, a step of 0.1, and
        // light 15 goes to 14, a step of 1.
        String out = run("sneak on", "use 0 64 0", "click 19", "click 20 right", "click 21 right", "click 22", "click 23");
        assertTrue(out.contains("Current: 1.10") && out.contains("Current: 1.40") && out.contains("Current: 14")
                && out.contains("Current: 2.5") && out.contains("Current: 0.11"));
        // The clicks alone changed the file; no save line ran after demo().
        String saved = file("rituals/demo.yml");
        assertTrue(saved.contains("scale: 1.1") && saved.contains("y_offset: 1.4") && saved.contains("light: 14")
                && saved.contains("rotation_speed: 2.5") && saved.contains("oscillation_speed: 0.11"));
    }

    @Test
    void numberButtonsStayWithinTheirBounds() throws Exception {
        demo();
        run("sneak on", "use 0 64 0", "click 21");
        // Without a floor, sixteen right clicks would take scale from 1.0 to -0.6 and light from
        // 15 to -1.
        for (int i = 0; i < 16; i++) run("click 19 right", "click 21 right", "click 23 right");
        String saved = file("rituals/demo.yml");
        // The trailing newline makes each match exact, so a value such as 0.15 would fail.
        assertTrue(saved.contains("scale: 0.1\n") && saved.contains("light: 0\n") && saved.contains("oscillation_speed: 0.0\n"), saved);
        run("click 22");
        // With the click before the loop, that is 101 left clicks from 2.5, so the saved 50.0
        // shows the upper cap.
        for (int i = 0; i < 100; i++) run("click 22");
        assertTrue(file("rituals/demo.yml").contains("rotation_speed: 50.0\n"));
    }

    @Test
    void togglesSwitchAndTheModeCycles() throws Exception {
        demo();
        // Slot 28 turns the cinematic back on, 29 turns particles off, 31 shows the idle item and
        // 30 moves the mode on from Drop (Inside).
        String out = run("sneak on", "use 0 64 0", "click 28", "click 29", "click 31", "click 30");
        assertTrue(out.contains("Status: Enabled") && out.contains("Particles\" Status: Disabled")
                && out.contains("Status: Visible") && out.contains("Mode: Stay Floating"));
        String saved = file("rituals/demo.yml");
        assertTrue(saved.contains("use_cinematic: true") && saved.contains("show_particles: false")
                && saved.contains("show_idle_item: true") && saved.contains("activation_mode: FLOAT"));
        // The mode cycles through three values and returns to Drop (Inside).
        assertTrue(run("click 30").contains("Mode: Hide Item"));
        assertTrue(run("click 30").contains("Mode: Drop (Inside)"));
    }

    @Test
    void animationSelectorStoresTheChoiceOrNone() throws Exception {
        demo();
        String list = run("sneak on", "use 0 64 0", "click 11");
        assertTrue(list.contains("opens menu: Select Animation") && list.contains("40 BARRIER \"None\""));
        // Splitting on the material and subtracting one counts how often it appears.
        assertEquals(15, list.split("GLOWSTONE_DUST").length - 1);
        // The first animation's name is read from the list, so the test holds for any order.
        Matcher first = Pattern.compile("  10 GLOWSTONE_DUST \"(\\w+)\"").matcher(list);
        assertTrue(first.find());
        assertTrue(run("click 10").contains("Waiting Animation\" Current: " + first.group(1)));
        // Judging by the saved file, these clicks set the activation animation to none through the
        // None button at slot 40.
        run("click 12", "click 40");
        String saved = file("rituals/demo.yml");
        assertTrue(saved.contains("waiting_animation: " + first.group(1)) && saved.contains("activation_animation: none"));
    }

    @Test
    void ritualSelectorAssignsATaggedAltarToARitual() throws Exception {
        demo();
        // The tagged trial spawner becomes a second altar at 3 64 3, without a ritual yet.
        run("hold TRIAL_SPAWNER", "tag ultrarituals:ritual_box", "place 3 64 3", "sneak on", "use 3 64 3");
        assertTrue(run("click 16").contains("opens menu: Select Ritual\n  10 PAPER \"demo\""));
        assertTrue(run("click 10").contains("Ritual 'demo' asignado."));
        assertTrue(file("rituals/demo.yml").contains("x: 3.0"));
        // Gold ingots become this altar's offering. After sneaking off, a use offers instead of
        // opening the menu.
        run("hold GOLD_INGOT 2", "click inv 0", "sneak off");
        // "1/2" shows that demo now counts two altars.
        assertTrue(run("use 3 64 3").contains("Offering accepted! (1/2 altars lit)"));
    }

    @Test
    void taggedTrialSpawnerBecomesAnAltarKeptInTheDataFolder() throws Exception {
        // Without the tag, this trial spawner stays an ordinary block.
        run("player Steve op", "hold TRIAL_SPAWNER", "place 2 64 2");
        assertTrue(run("hold TRIAL_SPAWNER", "tag ultrarituals:ritual_box", "place 3 64 3").contains("Ritual altar placed."));
        // The count shows that only the tagged altar answers.
        assertEquals(1, run("use 2 64 2", "use 3 64 3").split("This altar is not configured yet.").length - 1);
        // The altar gets an item but no ritual, so it is written to .data/orphaned_altars.yml.
        run("sneak on", "use 3 64 3", "hold GOLD_INGOT", "click inv 0", "sneak off");
        assertEquals(1, file(".data/orphaned_altars.yml").split("location:").length - 1);

        // stop() and start() reuse the same temporary folder, so the files survive. The restart
        // must move the file back into .data.
        stop();
        Files.move(path(".data/orphaned_altars.yml"), path("orphaned_altars.yml"));
        start();
        assertTrue(Files.exists(path(".data/orphaned_altars.yml")) && !Files.exists(path("orphaned_altars.yml")));
        // Steve has to be joined again after the restart. The altar is still known but has no
        // ritual.
        assertTrue(run("player Steve op", "use 3 64 3").contains("This altar is not configured yet."));
        // The gold ingot shows as one item display, centred on the block and one block up.
        assertEquals(1, run("entities").split("ITEM_DISPLAY at 3.5 65.5 3.5 GOLD_INGOT").length - 1);
    }
}
