package com.cyteto.inkfisher;

import static com.cyteto.inkfisher.TestFiles.cli;
import static com.cyteto.inkfisher.TestFiles.docx;
import static com.cyteto.inkfisher.TestFiles.odt;
import static com.cyteto.inkfisher.TestFiles.part;
import static com.cyteto.inkfisher.TestFiles.wp;
import static com.cyteto.inkfisher.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.inkfisher.pdf.PdfConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfConverterTest {

    @TempDir
    File dir;

    private File work;

    @BeforeEach
    void templates() throws IOException {
        work = new File(dir, "work");
        docx(new File(dir, "t.docx"), wp("Dear {{name}}"), "", "", "");
        odt(new File(dir, "t.odt"), "<text:p>Dear {{name}}</text:p>", "");
        write(new File(dir, "data.yaml"), "name: Ada\n");
    }

    private TestFiles.Run convert(String... args) throws Exception {
        List<String> all = new java.util.ArrayList<>(List.of("--work=" + work));
        all.addAll(List.of(args));
        return cli(dir, all.toArray(new String[0]));
    }

    private void assertPdf(String name) throws IOException {
        byte[] start = new byte[4];
        System.arraycopy(Files.readAllBytes(new File(dir, name).toPath()), 0, start, 0, 4);
        assertArrayEquals("%PDF".getBytes(), start, name);
    }

    @Test
    void convertsWithLibreOffice() throws Exception {
        String soffice = "--soffice=" + PdfConverter.findSoffice();
        TestFiles.Run docxToPdf = convert("--pdf=libreoffice", soffice, "-v", "t.docx", "data.yaml", "a.pdf");
        assertEquals(0, docxToPdf.code(), docxToPdf.err());
        assertTrue(docxToPdf.out().matches(
                "t\\.docx -> a\\.pdf: fill \\d+ ms, pdf \\d+ ms \\(libreoffice\\), total \\d+ ms\\n"), docxToPdf.out());
        assertPdf("a.pdf");

        assertEquals(0, convert("--pdf=libreoffice", "t.odt", "data.yaml", "b.pdf").code());
        assertPdf("b.pdf");
        assertEquals(0, convert("--pdf=LibreOffice", "t.docx", "data.yaml", "c.odt").code());
        assertTrue(part(new File(dir, "c.odt"), "content.xml").contains("Dear Ada"));

        assertEquals(0, new File(work, "in").list().length);
        assertEquals(0, new File(work, "out").list().length);
    }

    @Test
    void convertsInTheImageUnderPodmanAndDocker() throws Exception {
        assertEquals(0, convert("t.docx", "data.yaml", "a.pdf").code());
        assertPdf("a.pdf");
        assertEquals(0, convert("--pdf=docker", "t.odt", "data.yaml", "b.pdf").code());
        assertPdf("b.pdf");
    }

    @Test
    void convertsWithWord() throws Exception {
        TestFiles.Run run = convert("--pdf=word", "t.docx", "data.yaml", "a.pdf");
        assertEquals(0, run.code(), run.err());
        assertPdf("a.pdf");
        assertTrue(new File(work, "convert-word.ps1").isFile());
    }

    @Test
    void exitsWithMessageWhenConversionFails() throws Exception {
        String[][] cases = {
            {"--pdf=nope", "a.pdf", "Unknown PDF engine 'nope'"},
            {"--soffice=/nonexistent/soffice", "a.pdf", "Cannot start converter '/nonexistent/soffice'"},
            {"--soffice=" + PdfConverter.findSoffice(), "a.xyz", "Conversion to xyz failed (exit code"},
        };
        for (String[] c : cases) {
            TestFiles.Run run = convert("--pdf=libreoffice", c[0], "t.docx", "data.yaml", c[1]);
            assertEquals(1, run.code(), run.err());
            assertTrue(run.err().startsWith("inkfisher: " + c[2]), run.err());
        }
    }

    @Test
    void convertsAsALibrary() throws IOException {
        PdfConverter converter = PdfConverter.forEngine("libreoffice", work)
                .setProfilesDir(new File(dir, "profiles")).setTimeout(120);
        File filled = new File(dir, "filled.docx");
        Inkfisher.run(new File(dir, "t.docx"), new File(dir, "data.yaml").getPath(), filled);

        assertEquals(new File(work, "out/filled.pdf"), converter.convert(filled));
        assertEquals(new File(work, "out/filled.odt"), converter.convert(filled, "ODT"));
        assertTrue(new File(dir, "profiles/1.lock").isFile());

        File output = new File(dir, "out.pdf");
        assertTrue(Inkfisher.runConvert(new File(dir, "t.odt"), new File(dir, "data.yaml").getPath(),
                output, converter) >= 0);
        assertPdf("out.pdf");
    }

    @Test
    void failsOnBadFormatExitCodeMissingOutputAndTimeout() {
        File input = new File(dir, "t.docx");
        assertTrue(assertThrows(IOException.class, () -> new PdfConverter(work, List.of("true"))
                .convert(input, "pdf/x")).getMessage().startsWith("Invalid target format 'pdf/x'"));
        assertTrue(assertThrows(IOException.class, () -> new PdfConverter(work, List.of("sh", "-c", "echo oops; exit 3"))
                .convert(input)).getMessage().matches("(?s)Conversion to pdf failed \\(exit code 3, no t\\.pdf\\).*oops"));
        assertTrue(assertThrows(IOException.class, () -> new PdfConverter(work, List.of("true"))
                .convert(input)).getMessage().startsWith("Conversion to pdf failed (exit code 0, no t.pdf)"));
        assertTrue(assertThrows(IOException.class, () -> new PdfConverter(work, List.of("sleep", "10"))
                .setTimeout(1).convert(input)).getMessage().startsWith("Conversion to pdf timed out after 1s"));
    }
}
