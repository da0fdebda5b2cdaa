/*
 * Drives one shared animation for every registered item. A single background thread, started on
 * first use, steps a static frame index through ImageCache.frames and repaints the screens while
 * any listener is registered. paint draws the current frame at each listener's position.
 * addListener registers an item and wakes the thread; removeListener stops the stepping once the
 * list empties. Because the frame state is static, every listener shows the same frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameTicker implements Runnable 
{
	private Vector listeners = new Vector();
    private static int frameIndex;
	private static Image currentFrame;
	
	private static FrameTicker instance;
	private boolean running = false;
	private long lastTickMillis = -1;
    
	private FrameTicker()
	{
		instance = this;
		selectFrame();
		// The thread never ends; between animations it waits on this object.
		new Thread(this).start();
	}
	
	public synchronized static FrameTicker getInstance()
	{
		if (instance == null)
		{
			new FrameTicker();
		}
		return instance;
	}
	
    private static void selectFrame() 
    {
    	currentFrame = ImageCache.frames[frameIndex % ImageCache.frames.length];
	}
    
	public final void addListener(SizedItem i) 
	{
		synchronized (listeners) 
		{
			if (listeners.contains(i)) 
			{
				// A duplicate add returns here without changing running or waking the thread.
				return;
			}
			listeners.addElement(i);
		}
		
		synchronized (this) 
		{
			running = true;
			notifyAll();
		}
	}

	public final void removeListener(SizedItem i) 
	{
		synchronized (listeners) 
		{
			listeners.removeElement(i);
			if (listeners.isEmpty()) 
			{
				running = false;
			}
		}
	}
    
	public final void run()
	{
		for (;;)
		{
			synchronized (this) 
			{
				if (!running || listeners.isEmpty())
				{
					try
					{
						// Waits only while idle; addListener's notifyAll wakes it. An interrupt is
						// ignored and the loop checks again.
						wait();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
			while (running)
			{
				// currentFrame is chosen before the index advances, so each repaint draws the
				// frame picked on that pass.
				selectFrame();
				
				// Advance at most one frame per 100 ms
				long current = System.currentTimeMillis();
				// lastTickMillis starts at -1, so the first pass advances at once. With a tick at
				// t=0 and a check at t=30, the thread sleeps 100 ms and advances on the next pass.
				if (lastTickMillis >= 0 && (current - lastTickMillis) < 100)
				{
					try
					{
						Thread.sleep(100);
						continue;
					}
					catch (Exception ex)
					{
						continue;
					}
				}
				
				lastTickMillis = current;
				frameIndex = (frameIndex + 1) % ImageCache.frames.length;
				
				MainCanvas.screens.repaint();
			}
			// One last repaint after stopping; paint then returns early, so the frames vanish.
			MainCanvas.screens.repaint();
		}
	}
	
    public static int getFrameWidth() 
    {
		return ImageCache.frames[frameIndex % ImageCache.frames.length].getWidth();
	}			

    public static int getFrameHeight() 
    {
		return ImageCache.frames[frameIndex % ImageCache.frames.length].getHeight();
	}			
	
	private static void drawFrame(Graphics g, int x, int y) 
	{
		g.drawImage(currentFrame, x, y, 0);
	}
	
	public final void paint(Graphics g) 
	{
		if (!running)
		{
			return;
		}
		
		int i = -1;
		while (true)
		{
			SizedItem item;
			synchronized (listeners)
			{
				// Fetches by index under the lock and draws outside it, so listeners may be added
				// or removed while painting.
				if (++i >= listeners.size()) 
				{
					return;
				}
				
				item = (SizedItem) listeners.elementAt(i);
			}
			
			int xpos = item.getFrameX(); 
			int ypos = item.getFrameY();
			int frameWidth = currentFrame.getWidth();
			int frameHeight = currentFrame.getHeight();
			
			// Draws only if the frame overlaps the canvas: a 16-pixel frame at x=-10 is still
			// drawn, one at x=-16 is not.
			if ((xpos + frameWidth) > 0 && xpos < MainCanvas.width &&
				(ypos + frameHeight) > 0 && ypos < MainCanvas.height)
			{
				drawFrame(g, xpos, ypos);
			}
		}
	}
}
