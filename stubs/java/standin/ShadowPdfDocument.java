/*
 * Stand-in for Android's native PDF writer (android.graphics.pdf.PdfDocument), which Robolectric,
 * the host for runs and tests here, lacks: there startPage fails with "document is closed!".
 * This Robolectric shadow gives each page a real Canvas over a white, page-sized ARGB_8888 Bitmap,
 * keeps the bitmap when the page is finished, and writeTo writes a plain PDF 1.4 file in which
 * each page is that one image (JPEG, /DCTDecode) drawn full-page, MediaBox = the page size.
 * Registered in src/test/resources/robolectric.properties (shadows=standin.ShadowPdfDocument).
 * Used only under Robolectric; on a device the real class is used.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages must go through startPage and finishPage in strict pairs: startPage builds a white bitmap
 * and wraps a Canvas over it in a reflectively built Page, and finishPage clears that page's
 * canvas and appends its info and bitmap to two parallel lists. writeTo then emits the pages in
 * finish order, and it and both page calls refuse to run once close has recycled the bitmaps.
 * Pages drawn with vector calls come out as lossy JPEG images (quality 90), unlike the real
 * writer, which keeps vector content.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
        // nothing native to create
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        checkOpen();
        if (current != null) throw new IllegalStateException("current page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try {
            // Page's only constructor is private: Page(Canvas, PageInfo); getCanvas() returns it.
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class
                    .getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            current = c.newInstance(new Canvas(bitmap), pageInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create PdfDocument.Page", e);
        }
        currentBitmap = bitmap;
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        checkOpen();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        try {
            // as the real finish(): the page's canvas goes away (isFinished() becomes true)
            Field f = PdfDocument.Page.class.getDeclaredField("mCanvas");
            f.setAccessible(true);
            f.set(page, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot finish PdfDocument.Page", e);
        }
        infos.add(page.getInfo());
        bitmaps.add(currentBitmap);
        current = null;
        currentBitmap = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        checkOpen();
        if (current != null) throw new IllegalStateException("current page not finished!");
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        // Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i content, 5+3i image.
        int n = bitmaps.size();
        PdfWriter w = new PdfWriter(3 + 3 * n);
        w.text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        w.object(2, "<< /Type /Pages /Kids [ " + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            int page = 3 + 3 * i;
            Bitmap b = bitmaps.get(i);
            int pw = infos.get(i).getPageWidth(), ph = infos.get(i).getPageHeight();
            w.object(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >>"
                    + " /Contents " + (page + 1) + " 0 R >>");
            byte[] content = ("q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            w.stream(page + 1, "", content);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) throw new IOException("JPEG failed");
            w.stream(page + 2, " /Type /XObject /Subtype /Image /Width " + b.getWidth()
                    + " /Height " + b.getHeight() + " /ColorSpace /DeviceRGB"
                    + " /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
        }
        w.finish(out);
    }

    @Implementation
    protected void close() {
        if (closed) return;
        if (current != null) throw new IllegalStateException("current page not finished!");
        for (Bitmap b : bitmaps) b.recycle();
        bitmaps.clear();
        infos.clear();
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    /** Collects the file in memory, noting each object's byte offset for the xref table. */
    private static final class PdfWriter {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final long[] offsets;

        PdfWriter(int objectCount) {
            offsets = new long[objectCount];
        }

        void text(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            buf.write(b, 0, b.length);
        }

        void object(int num, String body) {
            offsets[num] = buf.size();
            text(num + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(int num, String dict, byte[] data) {
            offsets[num] = buf.size();
            text(num + " 0 obj\n<<" + dict + " /Length " + data.length + " >>\nstream\n");
            buf.write(data, 0, data.length);
            text("\nendstream\nendobj\n");
        }

        void finish(OutputStream out) throws IOException {
            long xref = buf.size();
            StringBuilder sb = new StringBuilder("xref\n0 " + offsets.length + "\n0000000000 65535 f \n");
            for (int i = 1; i < offsets.length; i++) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
            sb.append("trailer\n<< /Size ").append(offsets.length).append(" /Root 1 0 R >>\n")
                    .append("startxref\n").append(xref).append("\n%%EOF\n");
            text(sb.toString());
            buf.writeTo(out);
            out.flush();
        }
    }
}
