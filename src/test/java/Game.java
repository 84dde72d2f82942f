import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

// Starts GloftNYN2 in MicroEmulator's headless host, waits for the area, then ends the game loop so that a test runs the frames.
final class Game {

	static GameCanvas canvas;
	static Image screen;

	static void start() throws InterruptedException {
		// The game starts once per JVM, and every test class shares the canvas.
		if (Game.canvas == null) {
			Headless.main(new String[] {"--usesystemclassloader", "GloftNYN2"});
			Game.canvas = Game.waitForArea();
			Game.screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	// The loop ends when GloftNYN2.c_canvas is no longer its canvas.
	static GameCanvas waitForArea() throws InterruptedException {
		while (GameCanvas.loadState != 4) {
			Thread.sleep(20);
		}
		final GameCanvas canvas = GloftNYN2.c_canvas;
		GloftNYN2.c_canvas = null;
		// 300 ms covers several 66 ms passes, so the loop has ended before a test steps by hand
		// and the two never step together.
		Thread.sleep(300);
		return canvas;
	}

	static void frames(final int n) {
		for (int i = 0; i < n; ++i) {
			GameCanvas.step();
			// Paints into the off-screen image that pixel reads.
			Game.canvas.paint(Game.screen.getGraphics());
		}
	}

	static void hold(final int keyCode, final int n) {
		// The key is pressed before the frames, so the first step alone sees pressedKeys while all
		// n see heldKeys.
		Game.canvas.keyPressed(keyCode);
		Game.frames(n);
		Game.canvas.keyReleased(keyCode);
	}

	static void press(final int keyCode) {
		Game.hold(keyCode, 1);
	}

	// Plays on, closing each dialog, until the player is free.
	static void toFreeMode() {
		// Capped at 200 frames so that a stuck state fails the test instead of hanging it.
		for (int i = 0; i < 200 && (Actor.mode != 0 || GameCanvas.counters[0] != 0); ++i) {
			if (GameCanvas.counters[0] == 1) {
				Game.press(Canvas.KEY_NUM5);
			}
			else {
				Game.frames(1);
			}
		}
	}

	// From free mode next to npc, FIRE: the frames that the walk to it takes.
	static int walkUpAndFire(final Actor npc) {
		Game.toFreeMode();
		// 30 px to the left of npc, so the first frame registers the touch.
		Game.placePlayer((npc.worldX >> 4) - 30, npc.worldY >> 4);
		Game.frames(1);
		Game.press(Canvas.KEY_NUM5);
		int n = 0;
		while (Actor.mode == 3 && n < 60) {
			Game.frames(1);
			++n;
		}
		return n;
	}

	static void placePlayer(final int x, final int y) {
		// Takes pixels; positions, including the last one, are stored in sixteenths.
		Actor.player.worldX = Actor.player.lastX = x << 4;
		Actor.player.worldY = Actor.player.lastY = y << 4;
	}

	static int pixel(final int x, final int y) {
		final int[] pixel = new int[1];
		Game.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is dropped.
		return pixel[0] & 0xFFFFFF;
	}

	static Actor actor(final int id) {
		return GameCanvas.actors[GameCanvas.findSlotById(id)];
	}
}
