/*
 * Fills a .docx or .odt template with YAML data, either from the command line or through the
 * public static methods. When the output's extension differs from the template's, the filled file
 * is also converted by a PdfConverter. main parses options and three positional arguments, then
 * chooses run or runConvert by comparing extensions. run reads the data from a file or stdin and
 * calls fill, which picks DocxTemplate or OdtTemplate by the template's lowercased suffix.
 * runConvert fills into the converter's in/ directory under a unique name, converts, copies the
 * result to the output and deletes both intermediate files.
 */
package com.cyteto.inkfisher;

import com.cyteto.inkfisher.docx.DocxTemplate;
import com.cyteto.inkfisher.odt.OdtTemplate;
import com.cyteto.inkfisher.pdf.PdfConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Fills a Word (.docx) or OpenDocument (.odt) template with data from a YAML file,
 * optionally converting the result with an external engine.
 */
public final class Inkfisher {

    private Inkfisher() {
        // Utility class — instantiation prohibited
    }

    /** Current version from the jar manifest, or "dev" if there is none. */
    public static String getVersion() {
        String version = Inkfisher.class.getPackage().getImplementationVersion();
        // The implementation version is null when no manifest supplies it, so runs outside a
        // packaged jar report "dev".
        return version != null ? version : "dev";
    }

    /** The usage text, shared between {@code --help} and error messages. */
    private static final String USAGE = String.join("\n",
            "Usage: inkfisher [options] <template.docx|odt> <data.yaml | -> <output>",
            "",
            "Output with another extension than the template (pdf, docx, odt, doc, rtf):",
            "fill, then convert with an external engine.",
            "  --pdf=<engine>   podman (default), docker, libreoffice, word",
            "  --work=<dir>     work directory with in/ out/ log/ (default ~/.inkfisher/work)",
            "  --soffice=<path> soffice for --pdf=libreoffice (default: found automatically)",
            "  -v, --verbose    print the time needed to fill and convert");

    /**
     * {@code inkfisher [options] template data output}, data being a YAML file or "-" for stdin.
     */
    public static void main(String[] args) {
        String engine = "podman";
        File workDir = new File(System.getProperty("user.home"), ".inkfisher/work");
        boolean verbose = false;
        List<String> positional = new ArrayList<>();
        // Options and positionals may be mixed in any order, and a later option overrides an
        // earlier one. A lone "-" (stdin) or any single-dash argument other than -h/-v does not
        // start with "--", so it counts as positional.
        for (String arg : args) {
            if (arg.equals("-h") || arg.equals("--help")) {
                System.out.println("inkfisher " + getVersion());
                System.out.println(USAGE);
                return;
            } else if (arg.equals("-v") || arg.equals("--verbose")) {
                verbose = true;
            } else if (arg.startsWith("--pdf=")) {
                engine = arg.substring("--pdf=".length());
            } else if (arg.startsWith("--work=")) {
                workDir = new File(arg.substring("--work=".length()));
            } else if (arg.startsWith("--soffice=")) {
                // This only records the path; PdfConverter.findSoffice reads it when forEngine
                // builds a libreoffice converter below, so it has no effect on the other engines.
                System.setProperty(PdfConverter.SOFFICE_PROPERTY,
                        arg.substring("--soffice=".length()));
            } else if (arg.startsWith("--")) {
                System.err.println("inkfisher: unknown option " + arg + "\n" + USAGE);
                System.exit(2);
            } else {
                positional.add(arg);
            }
        }
        // Exactly template, data and output are required; two or four positionals both end with
        // exit code 2.
        if (positional.size() != 3) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try {
            File template = new File(positional.get(0));
            File output = new File(positional.get(2));
            String timing;
            long start = System.nanoTime();
            String outExt = extension(output);
            // For example, letter.docx to letter.pdf compares "pdf" with "docx" and converts,
            // while letter.docx to OUT.DOCX compares "docx" with "docx" and only fills. Two
            // extensionless names both give "" and take the fill path, where fill rejects the
            // template.
            if (!outExt.equals(extension(template))) {
                // Output in another format: fill, then convert with the engine.
                long conversion = runConvert(template, positional.get(1), output,
                        PdfConverter.forEngine(engine, workDir));
                // The fill time is derived as total minus conversion, so it also includes staging,
                // copying and cleanup. For example, total 1500 and conversion 1200 print "fill 300
                // ms, pdf 1200 ms".
                long total = millisSince(start);
                timing = "fill " + (total - conversion) + " ms, " + outExt + " "
                        + conversion + " ms (" + engine + "), total " + total + " ms";
            } else {
                run(template, positional.get(1), output);
                timing = "fill " + millisSince(start) + " ms";
            }
            if (verbose) {
                System.out.println(template.getName() + " -> " + output + ": " + timing);
            }
        } catch (IOException e) {
            // Short and clean, without a stack trace — typo in file name, missing engine etc.
            System.err.println("inkfisher: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Reads the data and fills the template into the output file; missing files and
     * format problems arrive as exceptions.
     *
     * @param dataPath YAML file or "-" for stdin
     */
    public static void run(File template, String dataPath, File output) throws IOException {
        // This is checked before any data is read, so a mistyped template path fails with a clear
        // message and stdin is left unconsumed.
        if (!template.isFile()) {
            throw new IOException("Template not found: " + template);
        }
        TemplateData data;
        // stdin is not wrapped in try-with-resources, so it stays open; a data file is closed as
        // soon as parsing ends.
        if (dataPath.equals("-")) {
            data = readYaml(System.in, "stdin");
        } else {
            try (InputStream in = new FileInputStream(dataPath)) {
                data = readYaml(in, dataPath);
            }
        }
        // This is reached only after the whole YAML parsed, so a data error never reaches fill.
        fill(template, data, output);
    }

    /**
     * Fills a template, converts the result with a {@link PdfConverter} to the format
     * of {@code output}, and writes it there — in a temporary file that is deleted
     * afterwards.
     *
     * @return the conversion time in milliseconds
     */
    public static long runConvert(File template, String dataPath, File output,
                                  PdfConverter converter) throws IOException {
        String name = template.getName();
        int dot = name.lastIndexOf('.');
        // Unlike extension(), this keeps the dot ("letter.docx" gives ".docx"), so the filled copy
        // carries the template's suffix; a template without a dot yields a name without one.
        String ext = dot >= 0 ? name.substring(dot) : "";
        // Unique name, so that parallel runs don't overwrite each other's files.
        File filled = new File(converter.getInDir(), "inkfisher-" + UUID.randomUUID() + ext);
        // in/ must exist before run writes the filled file into it.
        Files.createDirectories(converter.getInDir().toPath());
        File converted = null;
        try {
            run(template, dataPath, filled);
            long start = System.nanoTime();
            // filled already lies in in/, so convert does not copy it again. The result is
            // out/inkfisher-<uuid>.<ext>, which is unique per run as well.
            converted = converter.convert(filled, extension(output));
            long conversion = millisSince(start);
            Files.copy(converted.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return conversion;
        } finally {
            // This runs on success and on failure alike; converted is still null if filling or
            // conversion threw. Failed deletions are ignored.
            filled.delete();
            if (converted != null) converted.delete();
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 makes a name like ".pdf" give "", and the result is lowercased:
        // "Report.PDF" gives "pdf".
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static long millisSince(long startNanos) {
        // Integer division truncates, so 1_999_999 ns counts as 1 ms.
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    /**
     * Fills a template with data and writes it to a file. The format is determined
     * from the file name extension (.docx or .odt).
     */
    public static void fill(File template, TemplateData data, File output) throws IOException {
        String fileName = template.getName().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".docx")) {
            DocxTemplate.fill(template, data, output);
        } else if (fileName.endsWith(".odt")) {
            OdtTemplate.fill(template, data, output);
        } else {
            throw new IOException("Unsupported template format (expected .docx or .odt): " + template);
        }
    }

    /**
     * Names of all placeholders in the template.
     *
     * @throws IOException if the template cannot be read or has an unsupported format
     */
    public static Set<String> placeholders(File template) throws IOException {
        String fileName = template.getName().toLowerCase(Locale.ROOT);
        // The stream is opened before the suffix is checked, so a missing file fails here even
        // when its suffix is unsupported; for an unsupported suffix the stream is closed before
        // the exception below.
        try (InputStream in = new FileInputStream(template)) {
            if (fileName.endsWith(".docx")) {
                return DocxTemplate.placeholders(in);
            } else if (fileName.endsWith(".odt")) {
                return OdtTemplate.placeholders(in);
            }
        }
        throw new IOException("Unsupported template format (expected .docx or .odt): " + template);
    }

    /** True if the file name ends like a Word or ODF template (.docx or .odt). */
    public static boolean isTemplate(File file) {
        String fileName = file.getName().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".docx") || fileName.endsWith(".odt");
    }

    /** Reads template data from YAML; error messages name the source. */
    private static TemplateData readYaml(InputStream in, String source) throws IOException {
        try {
            // The input is always decoded as UTF-8, whatever the platform default charset is.
            return YamlData.read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The message is prefixed with "stdin" or the data path, and the original is kept as
            // the cause.
            throw new IOException(source + ": " + e.getMessage(), e);
        }
    }

}
