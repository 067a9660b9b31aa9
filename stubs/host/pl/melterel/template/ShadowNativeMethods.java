package pl.melterel.template;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native PDF library (custpdfium) under the Robolectric host: a shadow of
 * NativeMethods that hands each call on to PDFBox. Documents and pages are opaque long handles,
 * 0 meaning failure. Registered in src/test/resources/robolectric.properties.
 */
@Implements(NativeMethods.class)
public class ShadowNativeMethods {
    private static final Map<Long, PDDocument> docs = new HashMap<>();
    private static final Map<Long, Page> pages = new HashMap<>();
    private static long lastHandle;

    private static class Page {
        final PDDocument doc;
        final int index;

        Page(PDDocument doc, int index) {
            this.doc = doc;
            this.index = index;
        }
    }

    @Implementation
    protected static void initLibrary() {
        // PDFBox needs no global set-up.
    }

    @Implementation
    protected static void destroyLibrary() {
    }

    @Implementation
    protected static synchronized long loadDocument(String name, String password) {
        try {
            return put(PDDocument.load(new File(name), password == null ? "" : password));
        } catch (IOException e) {
            return 0;
        }
    }

    /** The second argument is what PdfDocument passes: the data length. */
    @Implementation
    protected static synchronized long loadMemDocument(byte[] data, int length) {
        try {
            return put(PDDocument.load(data));
        } catch (IOException e) {
            return 0;
        }
    }

    private static long put(PDDocument doc) {
        docs.put(++lastHandle, doc);
        return lastHandle;
    }

    @Implementation
    protected static synchronized int getPageCount(long doc) {
        PDDocument d = docs.get(doc);
        return d == null ? 0 : d.getNumberOfPages();
    }

    /** Page size in points, as the page is shown (rotation applied). */
    @Implementation
    protected static synchronized void getPageSizeByIndex(long doc, int pageIndex, double[] dim) {
        size(docs.get(doc).getPage(pageIndex), dim);
    }

    private static void size(PDPage page, double[] dim) {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        dim[0] = turned ? box.getHeight() : box.getWidth();
        dim[1] = turned ? box.getWidth() : box.getHeight();
    }

    @Implementation
    protected static synchronized long loadPage(long doc, int pageIndex) {
        PDDocument d = docs.get(doc);
        if (d == null || pageIndex < 0 || pageIndex >= d.getNumberOfPages())
            return 0;
        pages.put(++lastHandle, new Page(d, pageIndex));
        return lastHandle;
    }

    @Implementation
    protected static synchronized void closePage(long page) {
        pages.remove(page);
    }

    @Implementation
    protected static synchronized void closeDocument(long doc) {
        PDDocument d = docs.remove(doc);
        try {
            if (d != null)
                d.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /**
     * Parameters named after what PdfDocument.renderPage passes: the page scaled to sizeX x sizeY
     * is drawn at offX, offY into a width x height ARGB viewport on white paper. All callers pass
     * rotate and flags 0.
     */
    @Implementation
    protected static synchronized void renderPage(long page, int width, int height, int[] viewport,
                                                  int offX, int offY, int sizeX, int sizeY, int rotate, int flags) {
        Page p = pages.get(page);
        double[] dim = new double[2];
        size(p.doc.getPage(p.index), dim);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, width, height);
        g.translate(offX, offY);
        try {
            new PDFRenderer(p.doc).renderPageToGraphics(p.index, g, (float) (sizeX / dim[0]), (float) (sizeY / dim[1]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, width, height, viewport, 0, width);
    }

    /**
     * Parameters named after what PdfDocument.findText passes: the document and the page indexes
     * to search. Returns those pages whose text holds the given text, ignoring case and spacing.
     */
    @Implementation
    protected static synchronized int[] findText(long doc, String text, int[] pageIndexes) {
        PDDocument d = docs.get(doc);
        String wanted = normalize(text);
        ArrayList<Integer> found = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int index : pageIndexes) {
                stripper.setStartPage(index + 1);
                stripper.setEndPage(index + 1);
                if (normalize(stripper.getText(d)).contains(wanted))
                    found.add(index);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int[] out = new int[found.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = found.get(i);
        return out;
    }

    private static String normalize(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
