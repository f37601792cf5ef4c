/*
 * Exercises altars end to end through text commands sent to a test server by the inherited
 * helpers. demo builds a saved ritual, run sends steps and returns their output, edit replaces
 * text in a plugin file, and restart restarts the plugin. The tests check the animated display
 * entities on each tick, the loading of user animation files, protection of altar blocks outside
 * edit mode, placeholder values across a ritual's life, and that files, settings and cooldown
 * survive restarts.
 */
package com.rendazo.ultrarituals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class AltarTest extends PluginTest {

    @Test
    void displaysFollowTheAltarAndAnimationsAreDrawnEveryTick() throws Exception {
        demo("hold TRIAL_SPAWNER", "place 2 64 0", "hold DIAMOND", "click inv 0", "click 28");
        // Takes the first item display in the world and fails with an exception if there is none.
        ItemDisplay floating = (ItemDisplay) ((StandInServer) Bukkit.getServer()).getWorld().getEntities().stream()
                .filter(e -> e instanceof ItemDisplay).findFirst().orElseThrow();
        assertTrue(run("tick").contains("particles: {FLAME=20}"));
        Transformation before = floating.getTransformation();
        run("tick");
        assertNotEquals(before.getLeftRotation(), floating.getTransformation().getLeftRotation());
        assertNotEquals(before.getTranslation(), floating.getTransformation().getTranslation());
        // After an unload and a tick the display is still found at y 65.5, the altar's y of 64
        // plus the default offset of 1.5.
        assertTrue(run("unload", "tick", "entities").contains("ITEM_DISPLAY at 2.5 65.5 0.5 DIAMOND"));

        // Adds a waiting_animation key under the same altar by appending it after activation_mode,
        // with four spaces to match the saved file's indentation.
        edit("rituals/demo.yml", "activation_mode: DROP", "activation_mode: DROP\n    waiting_animation: circle");
        assertTrue(run("tick").contains("SOUL_FIRE_FLAME=10"));
        String lit = run("use 2 64 0", "tick", "entities", "block 2 64 0");
        assertTrue(lit.contains("particles: {ASH=150, FLAME=40, SOUL_FIRE_FLAME=5, WHITE_ASH=50}"), lit);
        assertTrue(lit.contains("ITEM_DISPLAY at 2.5 64.5 0.5 DIAMOND") && !lit.contains("ITEM_DISPLAY at 2.5 65.5"));
        assertTrue(lit.contains("BLOCK_DISPLAY at 2.5 64.5 0.5 minecraft:trial_spawner[trial_spawner_state=active]"));
        assertTrue(lit.contains("TRIAL_SPAWNER minecraft:trial_spawner[trial_spawner_state=active]"));
    }

    @Test
    void customAnimationFilesAreLoadedAndCanBeChosen() throws Exception {
        demo();
        Files.writeString(path("animations/mine.yml"), "effect_type: CIRCLE\nparticle: HEART\n");
        Files.writeString(path("animations/duo.yml"), "effects:\n- {effect_type: EXPLOSION, particle: SMOKE, amount: 3}\n"
                + "- {effect_type: HALO, particle: END_ROD}\n");
        // The reload output reports this file as not loadable while the other two are still
        // offered in the menu below.
        Files.writeString(path("animations/bad.yml"), "particle: SPARKLES\n");
        assertTrue(run("/ultrarituals reload").contains("Could not load animation bad"));
        run("sneak on", "use 0 64 0");
        // The output of click 11 lists the animations, and slotOf picks the slot that shows the
        // wanted name.
        run("click " + slotOf("square", run("click 11")));
        assertTrue(run("tick").contains("particles: {HAPPY_VILLAGER="));
        run("click " + slotOf("mine", run("click 11")));
        // mine.yml gives no amount, and the count of 5 equals AnimationEffect's default amount.
        assertTrue(run("tick").contains("particles: {HEART=5}"));
        run("click " + slotOf("duo", run("click 11")));
        assertTrue(run("tick").contains("particles: {END_ROD=20, SMOKE=3}"));
    }

    /**
     * Finds a menu line made of a slot number, GLOWSTONE_DUST and the quoted name, and returns the
     * slot number. The name goes into the regex unescaped, and a missing match fails the test with
     * the whole menu text.
     */
    private static String slotOf(String animation, String menu) {
        Matcher m = Pattern.compile("(\\d+) GLOWSTONE_DUST \"" + animation + "\"").matcher(menu);
        assertTrue(m.find(), menu);
        return m.group(1);
    }

    @Test
    void altarsCanOnlyBeBrokenByTheirEditor() {
        demo();
        // Outside edit mode the break is refused and the block is still a RESPAWN_ANCHOR
        // afterwards.
        String refused = run("break 0 64 0", "block 0 64 0");
        assertTrue(refused.contains("This altar belongs to ritual 'demo'.") && refused.contains("Use /ultrarituals edit demo to modify it."));
        assertTrue(refused.contains("RESPAWN_ANCHOR"));
        String removed = run("/ultrarituals edit demo", "break 0 64 0", "block 0 64 0", "papi %ultrarituals_total_altars_demo%");
        assertTrue(removed.contains("Altar removed from ritual demo.") && removed.contains("AIR minecraft:air\n0"));
        assertFalse(run("entities").contains("ITEM_DISPLAY"));
    }

    @Test
    void placeholdersReportTheRitualsState() {
        demo(OfferingTest.SECOND_ALTAR);
        run("/ultrarituals edit demo", "/ultrarituals setname Big Boss", "/ultrarituals save");
        String ids = "%ultrarituals_name_demo%|%ultrarituals_id_demo%|%ultrarituals_name_nope%|%ultrarituals_other_demo%";
        assertTrue(run("papi " + ids).contains("Big Boss|demo|Unknown Ritual|Unknown Ritual"));
        String state = "%ultrarituals_status_demo%|%ultrarituals_active_altars_demo%|%ultrarituals_total_altars_demo%"
                + "|%ultrarituals_altars_demo%|%ultrarituals_active_demo%";
        assertTrue(run("papi " + state).contains("Ready|0|2|0/2|false"));
        run("hold DIAMOND 2", "use 0 64 0");
        assertTrue(run("papi " + state).contains("In Progress|1|2|1/2|false"));
        run("use 2 64 0", "tick 60");
        assertTrue(run("papi " + state).contains("Active|0|2|0/2|true"));
        run("kill RitualBoss");
        // Either 29 or 30 is accepted because a second may pass between the kill and the
        // placeholder read.
        assertTrue(run("papi %ultrarituals_status_demo% %ultrarituals_cooldown_demo%").matches("Cooldown (29|30)\\s*"));
    }

    @Test
    void ritualFilesAndStateSurviveARestart() throws Exception {
        // A later check expects Item Scale 1.10, above RitualBox's default of 1.0, so a changed
        // scale must survive the restart.
        demo("click 19");
        edit("rituals/demo.yml", "death: []", "death: [ENTITY_WITHER_DEATH]", "message_radius: 50.0", "message_radius: 8.0");
        run("use 0 64 0", "tick 60");
        restart();
        assertTrue(file("rituals/demo.yml").contains("death:\n  - ENTITY_WITHER_DEATH") && file("rituals/demo.yml").contains("message_radius: 8.0"));
        // The Active status after the restart comes from the boss id stored in the data file.
        assertTrue(run("player Steve op", "papi %ultrarituals_status_demo%").contains("Active"));
        assertTrue(run("sneak on", "use 0 64 0").contains("Item Scale\" Current: 1.10"));
        assertTrue(run("kill RitualBoss").contains("sound ENTITY_WITHER_DEATH"));
        restart();
        // The cooldown started by the kill is read back after the second restart, so using the
        // altar is refused.
        assertTrue(run("player Steve op", "use 0 64 0").contains("The ritual is recharging."));
    }
}
