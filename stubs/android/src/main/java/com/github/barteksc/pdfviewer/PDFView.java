// Stand-in for AndroidPdfViewer 1.x (com.github.barteksc.pdfviewer.PDFView): shows a PDF from the
// assets with the platform's android.graphics.pdf.PdfRenderer, pages one after the other along the swipe
// direction, scrolled by dragging. Where the platform can't render it, the file name is shown instead.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.exception.FileNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDFView extends View {

    private static final int CACHED_PAGES = 3;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private boolean bestQuality;
    private String assetName;
    private int defaultPage = 1;
    private boolean swipeVertical;

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private boolean renderFailed;
    /**
     * Page sizes in PDF points; pages are drawn scaled to the view's width (vertical) or height.
     */
    private int[][] pageSizes;
    private float offset;
    private boolean scrollToDefaultPage;
    private final Map<Integer, Bitmap> pageCache = new LinkedHashMap<Integer, Bitmap>(CACHED_PAGES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
            return size() > CACHED_PAGES;
        }
    };

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        // Only drags are handled, moving the pages along the swipe direction; the library's
        // PDFView also zooms, by pinch and double tap, which this stub does not.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy(swipeVertical ? distanceY : distanceX);
                return true;
            }
        });
    }

    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    /**
     * @throws FileNotFoundException at once when the assets hold no such file
     */
    public Configurator fromAsset(String assetName) {
        try {
            getContext().getAssets().open(assetName).close();
        } catch (IOException e) {
            throw new FileNotFoundException(assetName + " does not exist", e);
        }
        return new Configurator(assetName);
    }

    /**
     * The asset shown, or null.
     */
    public String getAssetName() {
        return assetName;
    }

    /**
     * Only defaultPage and swipeVertical are offered; the library's Configurator has more
     * settings, such as page selection and load listeners.
     */
    public class Configurator {
        private final String assetName;
        private int defaultPage = 1;
        private boolean swipeVertical;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * Counted from 1.
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            this.swipeVertical = swipeVertical;
            return this;
        }

        /**
         * load only stores the settings and asks for a redraw; the file is opened and measured in
         * the next onDraw, while the library decodes it in a background task.
         */
        public void load() {
            closeRenderer();
            PDFView.this.assetName = assetName;
            PDFView.this.defaultPage = defaultPage;
            PDFView.this.swipeVertical = swipeVertical;
            scrollToDefaultPage = true;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageCache.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        closeRenderer();
        super.onDetachedFromWindow();
    }

    private void closeRenderer() {
        pageCache.clear();
        pageSizes = null;
        renderFailed = false;
        offset = 0;
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException | RuntimeException e) {
            // nothing more to release
        }
        renderer = null;
        descriptor = null;
    }

    /**
     * Copies the asset to the cache directory, as PdfRenderer needs a seekable file, and reads the
     * page sizes.
     */
    private boolean openRenderer() {
        if (renderer != null) {
            return true;
        }
        if (renderFailed || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        try {
            File file = new File(getContext().getCacheDir(), assetName);
            InputStream in = getContext().getAssets().open(assetName);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pageSizes = new int[renderer.getPageCount()][];
            for (int i = 0; i < pageSizes.length; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                pageSizes[i] = new int[]{page.getWidth(), page.getHeight()};
                page.close();
            }
            return true;
        } catch (IOException | RuntimeException | LinkageError e) {
            closeRenderer();
            renderFailed = true;
            return false;
        }
    }

    /**
     * The page's length along the swipe direction, in pixels.
     */
    private float pageLength(int index) {
        int[] size = pageSizes[index];
        return swipeVertical ? (float) getWidth() * size[1] / size[0] : (float) getHeight() * size[0] / size[1];
    }

    private void scrollBy(float distance) {
        if (pageSizes == null) {
            return;
        }
        float total = 0;
        for (int i = 0; i < pageSizes.length; i++) {
            total += pageLength(i);
        }
        float visible = swipeVertical ? getHeight() : getWidth();
        offset = Math.max(0, Math.min(offset + distance, Math.max(0, total - visible)));
        invalidate();
    }

    private Bitmap page(int index) {
        Bitmap bitmap = pageCache.get(index);
        if (bitmap == null) {
            // Without best quality, pages are rendered at half resolution and drawn scaled up.
            float scale = bestQuality ? 1f : 0.5f;
            int length = Math.max(1, Math.round(pageLength(index) * scale));
            int w = swipeVertical ? Math.max(1, Math.round(getWidth() * scale)) : length;
            int h = swipeVertical ? length : Math.max(1, Math.round(getHeight() * scale));
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = renderer.openPage(index);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            pageCache.put(index, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (assetName == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        boolean drawn = false;
        if (openRenderer()) {
            try {
                if (scrollToDefaultPage) {
                    scrollToDefaultPage = false;
                    float start = 0;
                    for (int i = 0; i < Math.min(defaultPage - 1, pageSizes.length); i++) {
                        start += pageLength(i);
                    }
                    offset = 0;
                    scrollBy(start);
                }
                float position = -offset;
                float visible = swipeVertical ? getHeight() : getWidth();
                for (int i = 0; i < pageSizes.length && position < visible; i++) {
                    float length = pageLength(i);
                    if (position + length > 0) {
                        Bitmap bitmap = page(i);
                        RectF target = swipeVertical ? new RectF(0, position, getWidth(), position + length)
                                : new RectF(position, 0, position + length, getHeight());
                        canvas.drawBitmap(bitmap, null, target, null);
                    }
                    position += length;
                }
                drawn = true;
            } catch (RuntimeException | LinkageError e) {
                closeRenderer();
                renderFailed = true;
            }
        }
        if (!drawn) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(assetName, 0, assetName.length(), bounds);
            canvas.drawText(assetName, (getWidth() - bounds.width()) / 2f, getHeight() / 2f, textPaint);
        }
    }
}
