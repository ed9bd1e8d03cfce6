/*
 * A script first sets the money and fills one item to its cap. The test then buys at the merchant
 * until a purchase is refused for the item cap and then for the price, and finally sells one item.
 * The checks depend on this order, because the money carries over from each step to the next.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Buying and selling at the merchant. */
public class ShopTest {
	@Test
	public void buyUpToTheCapAndTheMoneyThenSellAtSixtyPercent() {
		GameDriver game = GameDriver.newGame();
		try {
			game.hold(GameDriver.DOWN, 20);
			game.talk(0);
			assertEquals(200, game.engine("money"));
			assertEquals(99, game.get(game.item(2), "count"));
			game.walk(GameDriver.UP, 3);
			game.hold(GameDriver.RIGHT, 10);
			game.talk(0);
			assertEquals(2, game.engine("activeScreen"));
			Object menu = game.get(game.screen(2), "menu");

			game.press(GameDriver.FIRE);
			assertEquals("asks to confirm", 1, game.call(menu, "columnOf", 1));
			game.press(GameDriver.FIRE);
			// One purchase costs 20: the money goes from 200 to 180 and item 1's count becomes 4.
			assertEquals(180, game.engine("money"));
			assertEquals(4, game.get(game.item(1), "count"));

			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// Item 2 already holds 99, so buying it is refused and the menu drops back to depth 0.
			assertEquals("已达该物品上限", game.engine("dialog.text"));
			assertEquals(0, game.get(menu, "depth"));
			game.idle();
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			// The third item costs more than the 180 that is left, so the money does not change.
			assertEquals("余额不足", game.engine("dialog.text"));
			assertEquals(180, game.engine("money"));
			game.idle();
			game.press(GameDriver.SOFT_RIGHT);
			assertEquals(4, game.engine("activeScreen"));

			game.hold(GameDriver.RIGHT, 10);
			game.talk(1);
			assertEquals(2, game.engine("activeScreen"));
			game.press(GameDriver.DOWN);
			Object sold = game.call(menu, "itemAt", 0);
			int price = (Short) game.get(sold, "price");
			int count = (Integer) game.get(sold, "count");
			game.press(GameDriver.FIRE);
			game.press(GameDriver.FIRE);
			// A sale pays 60 percent using integer division; for example, a price of 25 gives 25 *
			// 60 / 100 = 15.
			assertEquals(180 + price * 60 / 100, game.engine("money"));
			assertEquals(count - 1, game.get(sold, "count"));
		} finally {
			game.stop();
		}
	}
}
