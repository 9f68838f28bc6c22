package com.jalsarel.kitsbypriyme.util;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import org.bukkit.entity.Player;

public final class SoundUtil {

    private SoundUtil() {
    }

    /**
     * Plays a sound key such as "entity.player.levelup" where the player stands.
     */
    public static void play(final Player player, final String soundName, final float volume, final float pitch) {
        player.playSound(Sound.sound(Key.key(soundName), Sound.Source.MASTER, volume, pitch));
    }
}
