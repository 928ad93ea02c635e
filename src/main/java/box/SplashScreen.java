/*
 * Draws one image centred on a black screen and times how long it stays up. scheduleAfter starts a
 * delay, and waitAndFinish blocks its caller until that delay has passed, then ends the timer.
 * reset, hide and show do nothing.
 */
package box;

import engine.Animation;
import engine.GameScreen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen
    implements Animation
{

    /**
     * Must be set before paint runs.
     */
    public Image image;
    private GameScreen screen;
    private volatile boolean started;
    private volatile boolean done;
    private Timer timer;

    public SplashScreen(GameScreen gamescreen)
    {
        screen = gamescreen;
    }

    /**
     * After delay milliseconds the timer task sets started, then spins on the timer thread until
     * waitAndFinish sets done. Both flags are volatile so each spinning thread sees the other's
     * write.
     */
    public final void scheduleAfter(int delay)
    {
        started = false;
        done = false;
        (timer = new Timer()).schedule(new TimerTask() {

            public final void run()
            {
                started = true;
                do
                {
                    if(done)
                        break;
                    Thread.yield();
                } while(true);
            }
        }, delay);
    }

    /**
     * Must follow scheduleAfter, which creates timer and clears started. Setting done releases the
     * spinning timer task, so cancel then stops the timer thread.
     */
    public final void waitAndFinish()
    {
        do
        {
            if(started)
                break;
            Thread.yield();
        } while(true);
        done = true;
        timer.cancel();
    }

    public final void reset()
    {
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        // Shifting by one halves the width and height, and HCENTER | VCENTER centres the image on
        // that point.
        g.drawImage(image, screen.getWidth() >> 1, screen.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void hide()
    {
    }

    public final void show()
    {
    }

}
