/*
 * Stands in for android.graphics.pdf.PdfRenderer.Page under Robolectric, which has no
 * implementation of its own (a plain stand-in so the app's code runs on the JVM): a page's index
 * and size in points as ShadowPdfRenderer read them; render paints the bitmap a plain white page
 * with a thin dark frame.
 */
package org.garrero.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer owner = Shadow.extract(renderer);
        int[] size = owner.pageSize(index);
        this.index = index;
        this.width = size[0];
        this.height = size[1];
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        destination.eraseColor(Color.WHITE);
        Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(1f);
        frame.setColor(Color.DKGRAY);
        new Canvas(destination).drawRect(0.5f, 0.5f, destination.getWidth() - 0.5f, destination.getHeight() - 0.5f, frame);
    }

    @Implementation
    protected void close() {
        // A page holds nothing to release.
    }
}
