/*
 * Opens Help and checks that its icons animate and its pages turn. At seven items a page, the last
 * page is (menuItemTotal - 1) / 7, so 15 items give page 2. Key -3 turns back a page and -5
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesTurnWithAnimatedIconsAndSelectGoesBack() throws Exception {
        GameScreen game = Host.toMainMenu(false);
        Host.choose("Help");
        Host.waitFor("the help pages", () -> game.menuId == 4 && GameScreen.tick > 5);
        int lastPage = (game.menuItemTotal - 1) / 7;
        assertTrue(lastPage >= 2);
        int step = game.menuItems[0].stepIndex;
        Host.waitFor("the icons to animate", () -> game.menuItems[0].stepIndex != step);

        Host.press(-4);
        assertEquals(1, game.menuSelection);
        // Two presses past the last page show that the selection stops there instead of wrapping.
        for (int i = 0; i < lastPage + 2; i++) {
            Host.press(-4);
        }
        assertEquals(lastPage, game.menuSelection);
        Host.press(-3);
        assertEquals(lastPage - 1, game.menuSelection);

        Host.press(-5);
        assertEquals(0, game.menuId);
        assertNotEquals(null, game.menuLabels[0]);
    }
}
