/*
 * Opens About from a sound-off main menu and waits until the credits menu (id 3) has scrolled past
 * 40. It then checks that the credits' string chain holds the support and version entries, and
 * that key -5 returns to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void creditsScrollWithTheVersionAndSelectGoesBack() throws Exception {
        GameScreen game = Host.toMainMenu(false);
        Host.choose("About");
        Host.waitFor("the credits to scroll", () -> game.menuId == 3 && GameScreen.scrollOffset > 40);
        assertEquals("1.0.0", game.getVersion());
        // The support and version lines start where drawCredits replaces them, in 60 lines.
        int lines = 0;
        boolean support = false;
        boolean version = false;
        // Follows the chain until nextStringIndex gives -1, counting one line per id.
        for (int id = 3080192; id != -1; id = GameScreen.nextStringIndex(id), lines++) {
            support |= id == 3080216;
            version |= id == 3080273;
        }
        assertTrue(support && version && lines >= 60);

        Host.press(-5);
        assertEquals(0, game.menuId);
    }
}
