/*
 * Shows the midlet's prepared back buffer and turns key presses into midlet commands: left and
 * right go to volume, up and down to scroll.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KaraokeCanvas extends Canvas {

    public KaraokeMIDlet midlet = null;


    public KaraokeCanvas(KaraokeMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        g.drawImage(midlet.backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
    }


    /**
     * Every press sets needsRedraw and stores the game action in seekState, which keyReleased puts
     * back to 0; lastSeekTime is cleared before each scroll.
     */
    public final void keyPressed(int keyCode) {
        midlet.needsRedraw = true;
        int keyAction = getGameAction(keyCode);
        midlet.seekState = keyAction;
        if (keyAction == LEFT) {
            midlet.volume(0);
           return;
        }
        else if (keyAction == RIGHT) {
            midlet.volume(1);
            return;
        }

       
        //seek
        else if (keyAction == UP) {
            
            midlet.lastSeekTime = 0;
            midlet.scroll(0);
           return;
        }
        else if (keyAction == DOWN) {
            
            midlet.lastSeekTime = 0;
            midlet.scroll(1);
            return;

        }
    }

    public final void keyReleased(int keyCode) {
        midlet.seekState = 0;
    }

  
}
