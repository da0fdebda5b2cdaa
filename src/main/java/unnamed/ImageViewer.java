package unnamed;

import javax.microedition.lcdui.Image;

/** Shows one picture of a page ("viewImage"); it comes up at once and the picture when it arrives. */
public final class ImageViewer extends ItemListScreen implements SizedItem {

    public String fileName;

    public ImageViewer() {
        super();
        show();
    }

    public final void setImage(Image image) {
        reset();
        addItem(new IconItem(this, fileName, image, 0, null, false, 0, 0,
                             image.getWidth(), image.getHeight()));
        scheduleRefresh();
    }

    public int getFrameX() {
        return (MainCanvas.width - FrameTicker.getFrameWidth()) / 2;
    }

    public int getFrameY() {
        return (MainCanvas.height - FrameTicker.getFrameHeight()) / 2;
    }
}
