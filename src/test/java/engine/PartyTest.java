/*
 * Walks to the second party member, talks to them, and checks what that script did to the party.
 * It checks who is in the party, that the bench is empty, the move lists, the equipment, and the
 * equipped flag and count of each item. It also checks the stats after the level-up and that event
 * 4 is still off.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Party and inventory commands, run by 林月's script. */
public class PartyTest {
	@Test
	public void partyMagicEquipmentStateAndLevelUp() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.LEFT, 10);
			game.talk(0);
			Vector<?> players = (Vector<?>) game.engine("players");
			assertEquals(2, players.size());
			assertEquals("林月", game.get(game.player(1), "title"));
			assertEquals("joined again after resting on the bench", 0, ((Vector<?>) game.engine("benchPlayers")).size());
			Object hero = game.player(0);
			Object lin = game.player(1);
			String heroMagic = Arrays.toString((short[]) game.get(hero, "moves"));
			// Only prefixes of the string form of each short array are compared, so the later move
			// slots may hold any value.
			assertTrue(heroMagic, heroMagic.startsWith("[21, 24, 22, 0"));
			// substring(0, 7) keeps "[24, 0,": the first move followed by an empty second slot.
			assertEquals("[24, 0,", Arrays.toString((short[]) game.get(lin, "moves")).substring(0, 7));
			assertEquals("[10, 0, 0, 0, 0]", Arrays.toString((short[]) game.get(hero, "equipment")));
			assertEquals(1, game.get(game.item(10), "equipped"));
			assertEquals(0, game.get(game.item(12), "equipped"));
			assertEquals(1, game.get(game.item(12), "count"));
			assertEquals("levelup raised 李逍 and healed him", 2, game.stat(hero, 0, 0));
			// The heal is checked by comparing two cells of the hero's stat table with each other,
			// not with a fixed number.
			assertEquals(game.stat(hero, 2, 3), game.stat(hero, 3, 0));
			assertEquals("attack: base, level, sword", 20, game.stat(hero, 6, 3));
			assertEquals("林月 stays at the level cap with the hp that state set", 3, game.stat(lin, 0, 0));
			assertEquals(10, game.stat(lin, 3, 0));
			assertFalse((Boolean) game.call(game.type("unnamed.DataCache"), "isEventOn", 4));
		} finally {
			game.stop();
		}
	}
}
