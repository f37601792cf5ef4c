/*
 * Tests what offering the required item sets off: the altar lights, nearby players get messages,
 * and once every altar of the ritual is lit the boss comes after a delay, with sounds, command
 * lists and a cooldown after its death. Each test starts from demo(). edit() changes
 * rituals/demo.yml or config.yml and reloads the plug-in. "tick N" moves time on by N ticks. With
 * demo's single altar, one offering completes the ritual.
 */
package com.rendazo.ultrarituals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OfferingTest extends PluginTest {

    // A second altar, a stone block at 2 64 0, also taking a diamond; Steve then holds one diamond
    static final String[] SECOND_ALTAR = {"hold STONE", "place 2 64 0", "hold DIAMOND", "click inv 0", "click 28"};

    @Test
    void offeringTakesOneItemLightsTheAltarAndTellsPlayersNearby() throws Exception {
        demo(SECOND_ALTAR);
        // edit() fails unless this exact default text is in the file, so the test depends on how
        // the plug-in writes it.
        edit("rituals/demo.yml", "altar_activation:\n    title: ''\n    subtitle: ''\n    action_bar: ''\n    chat: []",
                "altar_activation:\n    title: Lit by %player%\n    subtitle: ''\n    action_bar: '%active_altars%/%total_altars%'\n"
                        + "    chat: ['&e%ritual_name% stirs']");
        // Bob joins and moves 500 blocks away, Alex joins near the altar, and Steve then acts
        // again.
        run("player Bob", "tp 500 64 0", "player Alex", "player Steve");
        String out = run("use 0 64 0");
        assertTrue(out.contains("Offering accepted! (1/2 altars lit)"));
        // Alex gets the title, the action bar and the chat line, with player, counts and ritual
        // name filled in and the colour code gone. Bob, far away, gets nothing.
        assertTrue(out.contains("[Alex] title: Lit by Steve") && out.contains("[Alex] action bar: 1/2")
                && out.contains("[Alex] demo stirs") && !out.contains("[Bob]"));
        // A lit respawn anchor shows its full 4 charges.
        assertTrue(run("block 0 64 0").contains("charges=4"));
        // The first altar took Steve's one diamond, so the second refuses him.
        assertTrue(run("use 2 64 0").contains("This altar requires: DIAMOND"));
    }

    @Test
    void cinematicInsertionLightsTheAltarAfter28Ticks() {
        // Two diamonds let both altars take one. Slot 28 turns the cinematic back on.
        demo("click 28", "hold STONE", "place 2 64 0", "hold DIAMOND 2", "click inv 0");
        run("use 0 64 0", "tick 28");
        // At tick 28 the placeholder already counts the altar as lit, while the anchor still shows
        // 0 charges. One tick later it shows 4.
        assertTrue(run("block 0 64 0", "papi %ultrarituals_altars_demo%").contains("charges=0]\n1/2"));
        assertTrue(run("tick 1", "block 0 64 0").contains("charges=4"));
        // The second offering completes the ritual, and the boss appears even after the unload
        // line.
        run("use 2 64 0", "tick 5", "unload", "tick 90");
        assertTrue(run("entities").contains("RitualBoss"));
    }

    @Test
    void offeringsAreRefusedForEachReason() {
        demo("hold STONE", "place 2 64 0");
        assertTrue(run("use 2 64 0").contains("This altar is not configured yet."));
        assertTrue(run("hold EMERALD", "use 0 64 0").contains("This altar requires: DIAMOND   (hover: DIAMOND)"));
        run("hold DIAMOND 5", "use 0 64 0");
        assertTrue(run("use 0 64 0").contains("This altar is already lit."));
        // Gives the stone altar a diamond without cinematic and lights it. The 60 ticks are
        // config's 3-second spawn delay, so the boss is out.
        run("sneak on", "use 2 64 0", "click inv 0", "click 28", "sneak off", "use 2 64 0", "tick 60");
        assertTrue(run("use 0 64 0").contains("The ritual boss is still alive!"));
        run("kill RitualBoss");
        // Config's cooldown is 30 seconds, and either 29 or 30 left is accepted.
        assertTrue(run("use 0 64 0").matches("(?s).*The ritual is recharging\\. Wait (29|30)s\\..*"));
    }

    @Test
    void summoningPlaysSoundsSpawnsTheBossAfterTheDelayAndResetsTheAltars() throws Exception {
        // A 2-second delay is 40 ticks: nothing at tick 39, the boss at tick 40.
        demo("/ultrarituals setdelay 2");
        edit("rituals/demo.yml", "ritual_activated: []", "ritual_activated: [ENTITY_WITHER_SPAWN]",
                "spawn: []", "spawn: ['ENTITY_ENDER_DRAGON_GROWL:2:0.5']",
                "ritual_activation:\n    title: ''", "ritual_activation:\n    title: '%ritual_id% rises'",
                "activation: []", "activation: ['console_command: give %player% diamond 1']");
        // The activation sound plays at the boss spawn point as the last altar lights.
        assertTrue(run("use 0 64 0").contains("sound ENTITY_WITHER_SPAWN at 0 64 5"));
        assertFalse(run("tick 39", "entities").contains("ZOMBIE"));
        String spawn = run("tick 1");
        // 'NAME:2:0.5' gives volume 2.0 and pitch 0.5.
        assertTrue(spawn.contains("sound ENTITY_ENDER_DRAGON_GROWL at 0 64 5 (volume 2.0, pitch 0.5)"));
        assertTrue(spawn.contains("[Steve] title: demo rises") && spawn.contains("CONSOLE runs /give Steve diamond 1"));
        assertTrue(run("entities").contains("ZOMBIE at 0.0 64.0 5.0 RitualBoss"));
        // The altar drops back to 0 charges once the boss is summoned.
        assertTrue(run("block 0 64 0").contains("charges=0"));
    }

    @Test
    void commandListsTakePrefixesPlaceholdersAndDelays() throws Exception {
        demo("/ultrarituals setdelay 0");
        edit("rituals/demo.yml", "activation: []", "activation: ['console_command give %player% apple', 'delay 1',"
                + " 'command: spawn %ritual_id%', 'delay x', 'command warp <player>', 'say %player%']");
        run("use 0 64 0");
        String first = run("tick 1");
        // 'delay 1' holds back every line after it, so the first tick runs only the console
        // command.
        assertTrue(first.contains("CONSOLE runs /give Steve apple") && !first.contains("Steve runs"));
        String later = run("tick 20");
        // The rest run as Steve, in order. %ritual_id% and <player> are filled, 'delay x' stops
        // nothing, and an unprefixed line runs as the player.
        assertTrue(later.contains("Steve runs /spawn demo\nSteve runs /warp Steve\nSteve runs /say Steve"), later);
    }

    @Test
    void bossDeathStartsTheCooldownPlaysSoundsAndRewardsTheKiller() throws Exception {
        demo("/ultrarituals setdelay 0", "/ultrarituals setcooldown 0");
        edit("rituals/demo.yml", "death: []", "death: [ENTITY_WITHER_DEATH]", "reset: []", "reset: [BLOCK_BEACON_ACTIVATE]",
                "completion: []", "completion: ['console_command: give %player% emerald 1']");
        run("use 0 64 0", "tick 20");
        String death = run("kill RitualBoss");
        // The killer, Steve, gets the completion command.
        assertTrue(death.contains("sound ENTITY_WITHER_DEATH at 0 64 5") && death.contains("CONSOLE runs /give Steve emerald 1"));
        // The boss entry leaves .data/ritual_data.yml after the kill.
        assertFalse(file(".data/ritual_data.yml").contains("active_boss"));
        assertTrue(run("tick 20").contains("sound BLOCK_BEACON_ACTIVATE at 0 64 0"));
    }

    @Test
    void spawnDelayAndCooldownFallBackToConfig() throws Exception {
        demo();
        // Neither value was set for the ritual, so config's 45-second cooldown and 1-second
        // (20-tick) spawn delay apply.
        edit("config.yml", "cooldown: 30", "cooldown: 45", "spawn_delay: 3", "spawn_delay: 1");
        run("use 0 64 0");
        assertFalse(run("tick 19", "entities").contains("RitualBoss"));
        assertTrue(run("tick 1", "entities").contains("RitualBoss"));
        run("kill RitualBoss");
        // Right after the kill, 45 or 44 seconds are left.
        assertTrue(run("papi %ultrarituals_cooldown_demo%").matches("4[45]\\s*"));
    }
}
