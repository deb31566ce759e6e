package standins;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Stand-in for the media processor of the library editor (LibraryMediaGenerator calls it; its base is the
 * editor's setting editor.mediaProcessorUrl = .../mediaprocessor/library). Files are kept under the folder given
 * by their media path (e.g. "12/photo.png", or a book's "BOOK/12/book1/book.pdf").
 * <ul>
 * <li>POST /mediaprocessor/library/process?mediafile=PATH with the file as body: the file is kept; an image also
 * gets its derived sizes 0 to 4, JPEGs no larger than 96, 192, 384, 768 and 1536 pixels on their longer side
 * (never enlarged), kept as SizeN/LPS/NAME.jpg; the answer lists them: [{"resolutionSize", "fileName",
 * "format", "width", "height", "url"}], url being the base their LPS folder and file name follow.</li>
 * <li>GET /mediaprocessor/library/get?mediafile=PATH: a kept file.</li>
 * <li>POST /mediaprocessor/library/booktext?dir=PATH (repeated): rebuilds the search text of each book folder,
 * the text of its PDF files in name order, as fulltext.txt in that folder; the answer is {PATH: pages}.</li>
 * </ul>
 */
class LibraryMedia {

    private static final int SIZES = 5;
    private static final String BOOK_TEXT = "fulltext.txt";

    private final String base;
    private final File files;

    LibraryMedia(String base, File dir) {
        this.base = base + "/mediaprocessor/library/get?mediafile=";
        this.files = dir;
        dir.mkdirs();
    }

    void register(HttpServer server) {
        Http.route(server, "/mediaprocessor/library/process", this::process);
        Http.route(server, "/mediaprocessor/library/get", this::get);
        Http.route(server, "/mediaprocessor/library/booktext", this::bookText);
    }

    /** The file of a media path below the folder, or null for a path that leaves it. */
    private File file(String path) throws IOException {
        File f = new File(files, path == null ? "" : path);
        return f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) ? f : null;
    }

    private void process(Http r) throws Exception {
        File f = file(r.param("mediafile"));
        byte[] content = r.body();
        if (f == null || content.length == 0 || !r.method().equals("POST")) {
            r.text(400, "POST the file, with its mediafile path");
            return;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(content));
        List<Map<String, Object>> sizes = new ArrayList<Map<String, Object>>();
        String lps = new File(r.param("mediafile")).getParent();
        String name = f.getName().replaceFirst("\\.[^.]*$", "") + ".jpg";
        for (int size = 0; img != null && size < SIZES; size++) {
            BufferedImage out = MyMedia.scaled(img, 96 << size);
            File derived = new File(files, "Size" + size + (lps == null ? "" : "/" + lps) + "/" + name);
            derived.getParentFile().mkdirs();
            ImageIO.write(out, "jpg", derived);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("resolutionSize", size);
            m.put("fileName", name);
            m.put("format", "JPEG");
            m.put("width", out.getWidth());
            m.put("height", out.getHeight());
            m.put("url", base + "Size" + size);
            sizes.add(m);
        }
        r.json(200, sizes);
    }

    private void get(Http r) throws IOException {
        File f = file(r.param("mediafile"));
        if (f == null || !f.isFile()) {
            r.text(404, "no such media file");
            return;
        }
        String type = Files.probeContentType(f.toPath());
        r.send(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private void bookText(Http r) throws Exception {
        Map<String, Object> done = new LinkedHashMap<String, Object>();
        for (String path : r.params("dir")) {
            File dir = file(path);
            File[] pdfs = dir == null ? null : dir.listFiles((d, n) -> n.toLowerCase().endsWith(".pdf"));
            if (pdfs == null) {
                r.text(404, "no such book folder: " + path);
                return;
            }
            Arrays.sort(pdfs);
            StringBuilder text = new StringBuilder();
            int pages = 0;
            for (File pdf : pdfs) {
                try (PDDocument doc = PDDocument.load(pdf)) {
                    text.append(new PDFTextStripper().getText(doc));
                    pages += doc.getNumberOfPages();
                }
            }
            Files.write(new File(dir, BOOK_TEXT).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            done.put(path, pages);
        }
        r.json(200, done);
    }
}
