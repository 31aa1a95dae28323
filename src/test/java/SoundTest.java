/*
 * Calls the canvas's sound methods by name and reads soundPlayers, musicIndex and sfxIndex to
 * check its two channels. Ids from 6 up take the music channel and ids 1 to 5 the effect channel.
 * Mode 1 replays a stopped player, and mode 2 releases it. Player states follow the MMAPI
 * constants: 200 realized, 300 prefetched, 400 started, 0 closed. Where the host gives no WAV
 * player, proxies stand in for effect ids 1 to 5.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
    static void play(int id, int mode) throws Exception {
        GameHost.call("playSound", id, mode);
    }

    static int state(int id) {
        Player p = MainCanvas.soundPlayers[id];
        return p == null ? -1 : p.getState();
    }

    /** A player in place of the host's, for the WAV ids the host cannot play here. */
    static Player fake() {
        // The state starts as realized (200); start moves it to 400, stop to 300 and close to 0.
        // Every method returns null except getState. A one-element array is used because the
        // lambda cannot assign a captured local.
        final int[] s = {200};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
            String n = m.getName();
            s[0] = n.equals("start") ? 400 : n.equals("stop") ? 300 : n.equals("close") ? 0 : s[0];
            return n.equals("getState") ? (Object) s[0] : null;
        });
    }

    /** Music ids share one channel; modes 1 and 2 replay and release; the toggles gate by id. */
    @Test(timeout = 60000)
    public void channelsModesAndToggles() throws Exception {
        GameHost.toMenu();
        assertEquals("title music after 'sound on', still on the menu", 10, MainCanvas.musicIndex);
        // 400 is the started state.
        assertEquals(400, state(10));
        play(11, 2);
        assertEquals("the death jingle takes the music channel", 11, MainCanvas.musicIndex);
        assertNull("and releases the title music", MainCanvas.soundPlayers[10]);
        MainCanvas.soundPlayers[11].stop(); // as when the jingle ends
        // Three ticks give the game loop time to see the stopped player.
        GameHost.ticks(3);
        assertNull("mode 2 releases a finished sound", MainCanvas.soundPlayers[11]);
        assertEquals(-1, MainCanvas.musicIndex);
        play(8, 1);
        Player p = MainCanvas.soundPlayers[8];
        p.stop();
        GameHost.ticks(3);
        assertSame("mode 1 replays the same player", p, MainCanvas.soundPlayers[8]);
        assertEquals(400, state(8));
        GameHost.call("stopSound", 8);
        assertNull(MainCanvas.soundPlayers[8]);
        assertEquals(-1, MainCanvas.musicIndex);

        MainCanvas.musicEnabled = false; // music off: ids 10 and up are silent, lower ids follow sound
        play(12, 0);
        assertEquals(-1, MainCanvas.musicIndex);
        play(6, 0);
        assertEquals(6, MainCanvas.musicIndex);
        MainCanvas.soundEnabled = false;
        // With sound off as well, id 9 does not take the music channel, so id 6 stays there.
        play(9, 0);
        assertEquals(6, MainCanvas.musicIndex);
        MainCanvas.soundEnabled = MainCanvas.musicEnabled = true;

        play(0, 0); // ids 0, 3 and 7 never play
        play(7, 0);
        assertEquals(6, MainCanvas.musicIndex);
        int f = MainCanvas.frameCount;
        play(1, 0); // the host may give no WAV player (no audio line): nothing plays, nothing breaks
        GameHost.ticks(2);
        // frameCount advancing shows that the loop kept running without a player.
        assertTrue(MainCanvas.frameCount > f);
        GameHost.call("stopSound", 1);
        assertEquals(-1, MainCanvas.sfxIndex);

        // Fakes are installed for ids 1 to 5 so the effect-channel rules can be checked without
        // audio.
        for (int id = 1; id <= 5; id++) MainCanvas.soundPlayers[id] = fake();
        play(1, 0);
        assertEquals(1, MainCanvas.sfxIndex);
        play(4, 0);
        assertEquals("a playing effect is not cut off", 1, MainCanvas.sfxIndex);
        play(2, 0);
        assertEquals("except by id 2", 2, MainCanvas.sfxIndex);
        // Id 2 releases the player it cut off.
        assertNull(MainCanvas.soundPlayers[1]);
        assertEquals("the music channel is apart", 6, MainCanvas.musicIndex);
        GameHost.call("stopAllSounds");
        assertEquals(-1, MainCanvas.sfxIndex);
        assertEquals(-1, MainCanvas.musicIndex);
    }
}
