// Stand-in for the nanoj_common library's ImageStackToFromArray, which cannot be had here: only the
// members SOFIHandler calls. Pixel (x, y) of frame t sits at x + y*width + t*width*height.
package nanoj_common.java.array;

import ij.ImageStack;
import ij.process.FloatProcessor;

public class ImageStackToFromArray {

    public static float[] ImageStackToFloatArray(ImageStack ims) {
        return ImageStackToFloatArray(ims, 0, ims.getWidth() - 1, 0, ims.getHeight() - 1, 1, ims.getSize());
    }

    /** x and y bounds are inclusive; slices are 1-based and inclusive. */
    public static float[] ImageStackToFloatArray(ImageStack ims, int xStart, int xEnd, int yStart, int yEnd,
                                                 int firstSlice, int lastSlice) {
        int width = xEnd - xStart + 1;
        int height = yEnd - yStart + 1;
        float[] data = new float[width * height * (lastSlice - firstSlice + 1)];
        int i = 0;
        for (int s = firstSlice; s <= lastSlice; s++) {
            float[] pixels = (float[]) ims.getProcessor(s).convertToFloatProcessor().getPixels();
            for (int y = yStart; y <= yEnd; y++) {
                for (int x = xStart; x <= xEnd; x++) {
                    data[i++] = pixels[x + y * ims.getWidth()];
                }
            }
        }
        return data;
    }

    public static ImageStack ImageStackFromFloatArray(float[] data, int width, int height) {
        ImageStack ims = new ImageStack(width, height);
        int widthHeight = width * height;
        for (int t = 0; t < data.length / widthHeight; t++) {
            float[] pixels = new float[widthHeight];
            System.arraycopy(data, t * widthHeight, pixels, 0, widthHeight);
            ims.addSlice(new FloatProcessor(width, height, pixels));
        }
        return ims;
    }
}
