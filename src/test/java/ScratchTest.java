import org.junit.Test;

public class ScratchTest {
    static void dump(String what) {
        SoundBank p = GameScreen.player;
        System.out.println(what + ": lvl=" + GameScreen.currentLevel + " screen=" + GameScreen.screenState
            + " game=" + GameMidlet.engine.gameState + (p == null ? "" : " player x=" + (p.posX >> 8) + " y=" + (p.posY >> 8)
            + " st=" + p.stateMachine.lastIndex + " fl=" + p.flags + " riding=" + (p.riding == null ? "-" : p.riding.type + "/" + p.riding.stateMachine.lastIndex)
            + " bounds=" + p.bounds[0] + "," + p.bounds[1] + "," + p.bounds[2] + "," + p.bounds[3]));
    }

    @Test
    public void explore() throws Exception {
        GameScreen game = Host.toMainMenu(true);
        Host.choose("New game");
        Host.waitFor("the map", () -> GameScreen.currentLevel == 0 && GameScreen.screenState == 1 && GameScreen.player != null);
        dump("map");
        Host.frames(10);
        dump("map+10");
        for (SoundBank a : game.actors) System.out.print(a.type + "/" + a.stateMachine.lastIndex + "@" + (a.posX>>8) + " ");
        System.out.println();
        game.keyPressed(-4);
        Host.waitFor("post", () -> GameScreen.player.riding != null && (GameScreen.player.posX >> 8) >= 86);
        game.keyReleased(-4);
        Host.frames(5);
        dump("stop");
        Host.press(-5);
        for (int i = 0; i < 10; i++) { Host.frames(3); dump("enter"); }
        Host.waitFor("level 1", () -> GameScreen.currentLevel == 1 && GameScreen.screenState == 1, 20000);
        dump("level1");
        Host.frames(10);
        dump("level1+10");
        game.keyPressed(-4);
        for (int i = 0; i < 10; i++) { Host.frames(2); dump("walk"); }
        game.keyReleased(-4);
        Host.press(-1);
        for (int i = 0; i < 15; i++) { Host.frames(1); dump("jump"); }
        game.keyPressed(-5);
        for (int i = 0; i < 10; i++) { Host.frames(1); dump("charge"); }
        game.keyReleased(-5);
        for (int i = 0; i < 30; i++) { Host.frames(1); dump("throw"); SoundBank f = GameScreen.spawnQueue[0], g = GameScreen.spawnQueue[1];
          System.out.println("  fists " + (f.posX>>8) + "/" + f.stateMachine.lastIndex + "/" + f.flags + " " + (g.posX>>8) + "/" + g.stateMachine.lastIndex + "/" + g.flags); }
    }
}
