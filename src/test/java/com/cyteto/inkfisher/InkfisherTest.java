package com.cyteto.inkfisher;

import static com.cyteto.inkfisher.TestFiles.cli;
import static com.cyteto.inkfisher.TestFiles.docx;
import static com.cyteto.inkfisher.TestFiles.odt;
import static com.cyteto.inkfisher.TestFiles.part;
import static com.cyteto.inkfisher.TestFiles.wp;
import static com.cyteto.inkfisher.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InkfisherTest {

    private static final String DATA = String.join("\n",
            "name: Ada",
            "company: Cyteto",
            "date: 2026-12-24",
            "time: 12:30",
            "zip: 01234",
            "paid: true",
            "currency: EUR",
            "items:",
            "  - item: Ink",
            "    price: 3.50",
            "  - item: Paper",
            "    price: 2",
            "    currency: GBP",
            "");

    @TempDir
    File dir;

    private File data() throws IOException {
        return write(new File(dir, "data.yaml"), DATA);
    }

    @Test
    void fillsDocxBodyHeaderFooterAndFootnotes() throws IOException {
        File template = docx(new File(dir, "t.docx"),
                wp("Dear {{na", "me}}, {{paid}} {{missing}}"),
                wp("{{company}}"), wp("{{date}} {{time}} {{zip}}"), wp("Note {{ name }}"));
        File out = new File(dir, "out.docx");
        Inkfisher.run(template, data().getPath(), out);

        String body = part(out, "word/document.xml");
        assertTrue(body.contains(">Dear Ada</w:t>"), body);
        assertTrue(body.contains(">, true {{missing}}</w:t>"), body);
        assertTrue(part(out, "word/header1.xml").contains(">Cyteto<"));
        assertTrue(part(out, "word/footer1.xml").contains(">2026-12-24 12:30 01234<"));
        assertTrue(part(out, "word/footnotes.xml").contains(">Note Ada<"));
        assertTrue(part(out, "[Content_Types].xml").contains("document.main+xml"));
    }

    @Test
    void fillsOdtContentAndStylesKeepingMimetypeFirstAndStored() throws IOException {
        File template = odt(new File(dir, "t.odt"),
                "<text:p>Dear <text:span>{{na</text:span>me}}</text:p>", "<text:h>{{company}}</text:h>");
        File out = new File(dir, "out.odt");
        Inkfisher.run(template, data().getPath(), out);

        assertTrue(part(out, "content.xml").contains("<text:p>Dear <text:span>Ada</text:span></text:p>"));
        assertTrue(part(out, "styles.xml").contains("<text:h>Cyteto</text:h>"));
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(out))) {
            ZipEntry first = zip.getNextEntry();
            assertEquals("mimetype", first.getName());
            assertEquals(ZipEntry.STORED, first.getMethod());
        }
    }

    @Test
    void readsDataFromStdin() throws IOException {
        File template = docx(new File(dir, "t.docx"), wp("{{name}}"), "", "", "");
        File out = new File(dir, "out.docx");
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("name: Stdin".getBytes(StandardCharsets.UTF_8)));
        try {
            Inkfisher.run(template, "-", out);
        } finally {
            System.setIn(stdin);
        }
        assertTrue(part(out, "word/document.xml").contains(">Stdin<"));
    }

    @Test
    void repeatsMarkedDocxTableRowsPerDataRow() throws IOException {
        String table = "<w:tbl><w:tr><w:tc>" + wp("{{#it", "ems}}Item") + "</w:tc></w:tr>"
                + "<w:tr><w:tc>" + wp("{{item}}") + "</w:tc></w:tr>"
                + "<w:tr><w:tc>" + wp("{{price}} {{currency}}") + "</w:tc></w:tr></w:tbl>"
                + "<w:tbl><w:tr><w:tc>" + wp("{{#nothing}}Once {{name}}") + "</w:tc></w:tr></w:tbl>";
        File out = new File(dir, "out.docx");
        Inkfisher.run(docx(new File(dir, "t.docx"), table, "", "", ""), data().getPath(), out);

        String body = part(out, "word/document.xml");
        assertEquals(List.of("", "Item", "Ink", "3.50 EUR", "Paper", "2 GBP", "Once Ada"), texts(body));
    }

    @Test
    void repeatsOdtTableMatchedByItsNameBelowHeaderRows() throws IOException {
        String table = "<table:table table:name=\"items\"><table:table-header-rows>" + row("Item")
                + "</table:table-header-rows>" + row("{{item}} {{currency}}") + "</table:table>"
                + "<table:table>" + row("{{#nothing}}Once") + "</table:table>";
        File out = new File(dir, "out.odt");
        Inkfisher.run(odt(new File(dir, "t.odt"), table, ""), data().getPath(), out);

        String content = part(out, "content.xml");
        assertTrue(content.contains(row("Item") + "</table:table-header-rows>" + row("Ink EUR")
                + row("Paper GBP") + "</table:table>" + "<table:table>" + row("Once")), content);
    }

    private static String row(String text) {
        return "<table:table-row><table:table-cell><text:p>" + text + "</text:p></table:table-cell></table:table-row>";
    }

    /** The w:t texts of a part, in order. */
    private static List<String> texts(String xml) {
        return Pattern.compile("<w:t(?: [^>]*?)?(?:/>|>([^<]*)</w:t>)").matcher(xml).results()
                .map(m -> m.group(1) == null ? "" : m.group(1)).toList();
    }

    @Test
    void splitsMultiLineValuesIntoBreaksTabsAndParagraphs() throws IOException {
        String data = "note: \"a\\nb\\tc  d\\n\\ne\"\n";
        File yaml = write(new File(dir, "note.yaml"), data);
        File docxOut = new File(dir, "out.docx");
        Inkfisher.run(docx(new File(dir, "t.docx"), "<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>"
                + "<w:r><w:t>[{{note}}]</w:t></w:r></w:p>", "", "", ""), yaml.getPath(), docxOut);
        String body = part(docxOut, "word/document.xml");
        assertTrue(body.contains("<w:t xml:space=\"preserve\">[a</w:t><w:br/><w:t xml:space=\"preserve\">b</w:t>"
                + "<w:tab/><w:t xml:space=\"preserve\">c  d</w:t></w:r></w:p><w:p><w:pPr><w:jc w:val=\"center\"/>"
                + "</w:pPr><w:r><w:t xml:space=\"preserve\">e]</w:t>"), body);

        File odtOut = new File(dir, "out.odt");
        Inkfisher.run(odt(new File(dir, "t.odt"), "<text:p>[{{note}}]</text:p>", ""), yaml.getPath(), odtOut);
        assertTrue(part(odtOut, "content.xml").contains("<text:p>[a<text:line-break/>b<text:tab/>c <text:s/>d"
                + "</text:p><text:p>e]</text:p>"));
    }

    @Test
    void printsHelpAndTiming() throws Exception {
        TestFiles.Run help = cli(dir, "-h");
        assertEquals(0, help.code());
        assertTrue(help.out().startsWith("inkfisher " + Inkfisher.getVersion() + "\nUsage:"), help.out());

        docx(new File(dir, "t.docx"), wp("{{name}}"), "", "", "");
        TestFiles.Run verbose = cli(dir, "t.docx", data().getPath(), "-v", "out.docx");
        assertEquals(0, verbose.code(), verbose.err());
        assertTrue(verbose.out().matches("t\\.docx -> out\\.docx: fill \\d+ ms\\n"), verbose.out());
    }

    @Test
    void exitsWithUsageOnWrongArguments() throws Exception {
        for (String[] args : new String[][] {{"--nope", "a", "b", "c"}, {"a", "b"}}) {
            TestFiles.Run run = cli(dir, args);
            assertEquals(2, run.code());
            assertTrue(run.err().contains("Usage: inkfisher"), run.err());
        }
    }

    @Test
    void exitsWithMessageOnBadFiles() throws Exception {
        docx(new File(dir, "t.docx"), wp("{{name}}"), "", "", "");
        write(new File(dir, "bad.yaml"), "name: [1\n");
        write(new File(dir, "list.yaml"), "- 1\n");
        write(new File(dir, "t.txt"), "text");
        write(new File(dir, "broken.docx"), "no zip");
        String[][] cases = {
            {"missing.docx", "data.yaml", "Template not found: missing.docx"},
            {"t.docx", "missing.yaml", "missing.yaml"},
            {"t.docx", "bad.yaml", "bad.yaml: Invalid YAML"},
            {"t.docx", "list.yaml", "list.yaml: YAML data must be a mapping"},
            {"t.txt", "data.yaml", "Unsupported template format"},
            {"broken.docx", "data.yaml", "Not a zip document"},
        };
        data();
        for (String[] c : cases) {
            TestFiles.Run run = cli(dir, c[0], c[1], "out" + c[0].substring(c[0].indexOf('.')));
            assertEquals(1, run.code(), c[0]);
            assertTrue(run.err().startsWith("inkfisher: ") && run.err().contains(c[2]), run.err());
            assertFalse(run.err().contains("\tat "), run.err());
        }
    }

    @Test
    void listsPlaceholdersAndRecognisesTemplates() throws IOException {
        File template = docx(new File(dir, "t.DOCX"), wp("{{b}} {{#rows}} {{a", "}}"),
                wp("{{c}} {{b}}"), "", wp("{{d}}"));
        assertEquals(List.of("b", "a", "c", "d"), List.copyOf(Inkfisher.placeholders(template)));
        File odtTemplate = odt(new File(dir, "t.odt"),
                "<text:p>{{x<text:span>}}</text:span><text:note><text:note-body><text:p>{{y}}</text:p>"
                        + "</text:note-body></text:note></text:p>", "<text:p>{{z}}</text:p>");
        assertEquals(List.of("x", "y", "z"), List.copyOf(Inkfisher.placeholders(odtTemplate)));

        assertTrue(Inkfisher.isTemplate(template));
        assertTrue(Inkfisher.isTemplate(odtTemplate));
        assertFalse(Inkfisher.isTemplate(new File("t.doc")));
        assertThrows(IOException.class, () -> Inkfisher.placeholders(write(new File(dir, "t.txt"), "")));
    }

    @Test
    void fillsWithDataGivenInCode() throws IOException {
        File out = new File(dir, "out.docx");
        TemplateData data = YamlData.read(new java.io.StringReader("name: Code\nrows: []"));
        Inkfisher.fill(docx(new File(dir, "t.docx"), wp("{{name}}"), "", "", ""), data, out);
        assertTrue(part(out, "word/document.xml").contains(">Code<"));
        assertTrue(data.hasTable("rows"));
        assertFalse(data.hasTable("name"));
        assertFalse(data.hasTable(""));
        assertNull(YamlData.read(new java.io.StringReader("a: 1")).getText("b"));
    }
}
