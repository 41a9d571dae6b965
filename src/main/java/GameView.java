/*
 * Displays the game's off-screen buffer image and maps key presses to game actions, where left and
 * right change volume, up and down seek, and releasing any key clears the seek state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {

	Game game = null;

	public GameView(Game game) {
		this.game = game;
	}

	protected final void paint(Graphics g) {
		g.drawImage(game.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int key) {
		game.needsRedraw = true;

		int gameAction = getGameAction(key);
		// Holds the pressed key's game action until keyReleased resets it to 0.
		game.seekState = gameAction;

		if (gameAction == Canvas.LEFT) {
			game.adjustVolume(0);
		} else if (gameAction == Canvas.RIGHT) {
			game.adjustVolume(1);
		} else if (gameAction == Canvas.UP) {
			game.lastSeekTime = 0L;
			game.seek(0);
		} else if (gameAction == Canvas.DOWN) {
			game.lastSeekTime = 0L;
			game.seek(1);
		}
	}

	protected final void keyReleased(int key) {
		game.seekState = 0;
	}
}
