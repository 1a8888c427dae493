/*
 * Runs an external conversion process over a work directory: the input is staged into in/, a
 * command template is expanded with per-run values, and the file in out/ named after the input's
 * base name and target format is returned. Factory methods build command templates for podman,
 * docker, a local LibreOffice binary and a PowerShell script driving Word, and forEngine chooses
 * among them by name. When the command contains {profile}, the nested Profile reserves a numbered
 * LibreOffice profile through an in-process set plus an OS file lock and releases it after the
 * run. Process output goes to a temporary log whose last part is appended to failure messages.
 */
package com.cyteto.inkfisher.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Converts documents with an external engine — the inkfisher-pdf image under podman
 * or docker, a local LibreOffice or Microsoft Word — run as a process on a work
 * directory with {@code in/} and {@code out/}.
 */
public class PdfConverter {

    /** The converter image name and tag. */
    public static final String IMAGE = "inkfisher-pdf:0.7";

    /** The default target format. */
    public static final String PDF = "pdf";

    private static final String WORD_SCRIPT = "convert-word.ps1";

    /** System property with the full path of the LibreOffice binary. */
    public static final String SOFFICE_PROPERTY = "inkfisher.soffice";

    /** Environment variable with the full path of the LibreOffice binary. */
    public static final String SOFFICE_ENV = "INKFISHER_SOFFICE";

    /**
     * This is made absolute in the constructor, so {work}, {in} and {out} expand to absolute paths
     * whatever the current directory is.
     */
    private final File work;

    /**
     * The list is copied and wrapped as unmodifiable. Each element becomes one process argument
     * after plain string replacement, so no shell parses it.
     */
    private final List<String> command;

    /**
     * This is the limit for each single convert call's wait for the process.
     */
    private long timeoutSeconds = 180;

    /**
     * This is only used when the command contains {profile}, that is for the LibreOffice
     * converters.
     */
    private File profiles = new File(System.getProperty("user.home"),
            ".inkfisher/profiles");

    /**
     * Converter with free placeholders — {@code {work}}, {@code {in}}, {@code {out}},
     * {@code {input}}, {@code {name}}, {@code {format}} and {@code {profile}} are replaced
     * with every conversion.
     *
     * @param work the work directory, with {@code in/} and {@code out/}
     * @param command the engine command, one argument per element
     */
    public PdfConverter(File work, List<String> command) {
        this.work = work.getAbsoluteFile();
        this.command = Collections.unmodifiableList(new ArrayList<>(command));
    }

    /** The default engine: the inkfisher-pdf image under podman, no network. */
    public static PdfConverter podman(File work) {
        // The container sees the work directory at /work and gets only the input's file name as
        // argument and the target format through an environment variable. It resolves the image
        // with an explicit localhost/ prefix.
        return new PdfConverter(work, Arrays.asList(
                "podman", "run", "--rm", "--network=none",
                // "Z": relabel work for podman under SELinux
                "-v", "{work}:/work:Z",
                "-e", "INKFISHER_FORMAT={format}",
                "localhost/" + IMAGE, "{name}"));
    }

    /** The same image under docker. */
    public static PdfConverter docker(File work) {
        return new PdfConverter(work, Arrays.asList(
                "docker", "run", "--rm", "--network=none",
                "-v", "{work}:/work",
                "-e", "INKFISHER_FORMAT={format}",
                IMAGE, "{name}"));
    }

    /**
     * LibreOffice installed locally — the LibreOffice binary is found
     * automatically, see {@link #findSoffice()}.
     */
    public static PdfConverter libreOffice(File work) {
        // The binary is looked up once, here, so a property or environment variable set after the
        // converter is built has no effect on it.
        return libreOffice(work, findSoffice());
    }

    /**
     * LibreOffice installed locally, with explicit path of the LibreOffice binary.
     */
    public static PdfConverter libreOffice(File work, String soffice) {
        // {profile} becomes the file URI of a reserved profile directory, so concurrent
        // LibreOffice runs each get a user installation of their own.
        return new PdfConverter(work, Arrays.asList(
                soffice,
                "-env:UserInstallation={profile}", "--headless", "--norestore",
                "--nolockcheck", "--convert-to", "{format}", "--outdir", "{out}",
                "{input}"));
    }

    /**
     * Finds the LibreOffice binary: first the system property
     * {@link #SOFFICE_PROPERTY} or environment variable {@link #SOFFICE_ENV}, then
     * {@code soffice} on the PATH and well-known installation locations (Windows
     * {@code Program Files}, macOS app bundle, usual Linux paths, {@code /opt/libreoffice*}).
     *
     * @return the LibreOffice binary, or just {@code soffice} if nothing is found —
     *         starting the engine then fails with a message about installation and
     *         the system property
     */
    public static String findSoffice() {
        // The system property wins over the environment variable, and an empty value counts as
        // unset in both.
        String configured = System.getProperty(SOFFICE_PROPERTY);
        if (configured == null || configured.isEmpty()) {
            configured = System.getenv(SOFFICE_ENV);
        }
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        List<File> candidates = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            // Both spellings are added for every PATH entry, and they come before the fixed
            // locations, so a soffice on PATH is preferred.
            for (String dir : path.split(File.pathSeparator)) {
                candidates.add(new File(dir, "soffice"));
                candidates.add(new File(dir, "soffice.exe"));
            }
        }
        for (String env : new String[] {
                "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"}) {
            String dir = System.getenv(env);
            if (dir != null) {
                candidates.add(new File(dir, "LibreOffice\\program\\soffice.exe"));
            }
        }
        candidates.add(new File("/Applications/LibreOffice.app/Contents/MacOS/soffice"));
        candidates.add(new File("/usr/bin/soffice"));
        candidates.add(new File("/usr/local/bin/soffice"));
        candidates.add(new File("/usr/lib/libreoffice/program/soffice"));
        candidates.add(new File("/opt/libreoffice/program/soffice"));
        // /opt/libreoffice* installations, in reverse name order
        File[] installations = new File("/opt").listFiles();
        if (installations != null) {
            // The sort is by name in reverse, so for example libreoffice7.6 is tried before
            // libreoffice7.5.
            Arrays.sort(installations, Collections.reverseOrder());
            for (File dir : installations) {
                if (dir.getName().startsWith("libreoffice")) {
                    candidates.add(new File(dir, "program/soffice"));
                }
            }
        }
        // The first candidate that is an existing, executable regular file wins.
        for (File candidate : candidates) {
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getPath();
            }
        }
        // The bare name is left for ProcessBuilder to resolve, and a start failure in convert then
        // reports the property and environment variable.
        return "soffice";
    }

    /**
     * Microsoft Word as converter: the resource {@code convert-word.ps1} is copied to
     * {@code work}, and it is used as the engine. This works with a local Word
     * installation only.
     */
    public static PdfConverter word(File work) throws IOException {
        // The script is placed in the work directory itself, not in in/, and it is rewritten on
        // every call because of REPLACE_EXISTING.
        File script = new File(work, WORD_SCRIPT);
        Files.createDirectories(work.toPath());
        // The resource name has no leading slash, so it resolves relative to this class's package.
        try (InputStream in = PdfConverter.class.getResourceAsStream(WORD_SCRIPT)) {
            if (in == null) {
                throw new IOException("Resource missing: " + WORD_SCRIPT);
            }
            Files.copy(in, script.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new PdfConverter(work, Arrays.asList(
                "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File",
                script.getAbsolutePath(),
                "{input}", "{out}", "{format}"));
    }

    /** The converter for an engine name: {@code podman}, {@code docker}, {@code libreoffice} or {@code word}. */
    public static PdfConverter forEngine(String engine, File work) throws IOException {
        // The name is matched case-insensitively, so "LibreOffice" and "PODMAN" are accepted.
        switch (engine.toLowerCase(Locale.ROOT)) {
        case "podman":
            return podman(work);
        case "docker":
            return docker(work);
        case "libreoffice":
            return libreOffice(work);
        case "word":
            return word(work);
        default:
            throw new IOException("Unknown PDF engine '" + engine
                    + "' (podman, docker, libreoffice, word)");
        }
    }

    /** Timeout in seconds for a single conversion (default 180). */
    public PdfConverter setTimeout(long seconds) {
        // The value is not validated; the method returns this so calls can be chained.
        timeoutSeconds = seconds;
        return this;
    }

    /**
     * Directory of LibreOffice profiles (default {@code ~/.inkfisher/profiles}): each
     * conversion reserves a profile with a lock file, so parallel runs never share one.
     * The directory is created when needed.
     */
    public PdfConverter setProfilesDir(File profiles) {
        this.profiles = profiles.getAbsoluteFile();
        return this;
    }

    public File getWorkDir() {
        return work;
    }

    public File getInDir() {
        // A new File object is returned on each call, and the directory is not created here;
        // convert creates both in/ and out/.
        return new File(work, "in");
    }

    public File getOutDir() {
        return new File(work, "out");
    }

    /**
     * Converts a file to a PDF.
     *
     * @param input the file, inside or outside the work directory
     * @return the created PDF, {@code <work>/out/<name>.pdf}
     * @throws IOException if the engine fails, times out or does not provide a PDF
     */
    public File convert(File input) throws IOException {
        return convert(input, PDF);
    }

    /**
     * Converts a file to any target format the engine supports — pdf, docx, odt, doc, rtf.
     *
     * @param input the file, inside or outside the work directory
     * @param format the target format, so the output extension
     * @return the created file, {@code <work>/out/<name>.<format>}
     * @throws IOException if the engine fails, times out or does not provide the file
     */
    public File convert(File input, String format) throws IOException {
        // The format ends up in the output file name and in the command. Allowing only lowercase
        // letters and digits after lowercasing accepts "PDF" as "pdf" but rejects a value like
        // "pdf/x".
        String target = format.toLowerCase(Locale.ROOT);
        // Used in the engine command and as file extension
        if (!target.matches("[a-z0-9]+")) {
            throw new IOException("Invalid target format '" + target + "'");
        }
        File in = getInDir();
        File out = getOutDir();
        Files.createDirectories(in.toPath());
        Files.createDirectories(out.toPath());
        // The input is copied only when it is not already this exact file; a same-named file from
        // an earlier run is overwritten.
        File staged = new File(in, input.getName());
        if (!staged.getAbsoluteFile().equals(input.getAbsoluteFile())) {
            Files.copy(input.toPath(), staged.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String fileName = input.getName();
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is stripped, and a leading dot is not treated as one. For
        // example, "inkfisher-ab12.docx" becomes out/inkfisher-ab12.pdf.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        File output = new File(out, base + "." + target);
        // A leftover file from an earlier run is removed first, so the isFile check after the
        // process only sees output from this run.
        if (output.exists() && !output.delete()) {
            throw new IOException("Cannot replace " + output);
        }
        // If the engine command uses {profile}, reserve one for this run; released at the end.
        Profile profile = null;
        // The profile == null check reserves at most one profile, even when several arguments
        // contain {profile}.
        for (String arg : command) {
            if (arg.contains("{profile}") && profile == null) {
                profile = Profile.reserve(profiles);
            }
        }
        List<String> args = new ArrayList<>();
        for (String arg : command) {
            // The replacement order matters: "{input}" must be replaced before "{in}", otherwise
            // "{input}" would become the in/ path followed by "put}".
            args.add(arg.replace("{work}", work.getPath())
                    .replace("{input}", staged.getAbsolutePath())
                    .replace("{in}", in.getPath())
                    .replace("{out}", out.getPath())
                    .replace("{name}", fileName)
                    .replace("{format}", target)
                    .replace("{profile}", profile != null ? profile.uri() : ""));
        }
        // The log is created in the system temp directory and deleted in the finally block on
        // every path.
        File log = File.createTempFile("inkfisher-pdf", ".log");
        Process process = null;
        try {
            try {
                // stderr is merged into stdout and sent to the log file, so the process cannot
                // stall on an unread pipe and the tail shows both streams.
                process = new ProcessBuilder(args)
                        .redirectErrorStream(true)
                        .redirectOutput(log)
                        .start();
            } catch (IOException e) {
                throw new IOException("Cannot start converter '" + args.get(0)
                        + "' (installed? for LibreOffice set -D"
                        + SOFFICE_PROPERTY + " or " + SOFFICE_ENV
                        + "): " + e.getMessage(), e);
            }
            // On timeout the process is killed and the message includes the full command for
            // reproduction.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Conversion to " + target + " timed out after "
                        + timeoutSeconds + "s: " + String.join(" ", args));
            }
            // Success needs both exit code 0 and the expected output file, so a zero exit that
            // wrote nothing still fails.
            if (process.exitValue() != 0 || !output.isFile()) {
                throw new IOException("Conversion to " + target + " failed (exit code "
                        + process.exitValue()
                        + (output.isFile() ? "" : ", no " + output.getName()) + "): "
                        + String.join(" ", args) + "\n" + tail(log));
            }
            return output;
        } catch (InterruptedException e) {
            // Only waitFor throws this exception, so process is already set here. The interrupt
            // flag is restored for callers.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Conversion interrupted", e);
        } finally {
            log.delete();
            if (profile != null) {
                profile.release();
            }
        }
    }

    private static String tail(File log) throws IOException {
        // The log is decoded with the platform charset. Only the last 2000 characters are kept,
        // with a leading "...".
        String text = new String(Files.readAllBytes(log.toPath()), Charset.defaultCharset()).trim();
        return text.length() > 2000 ? "..." + text.substring(text.length() - 2000) : text;
    }

    /** A LibreOffice profile under the profiles directory, with an exclusive lock file. */
    private static final class Profile {

        /** Profile directories reserved in this process. */
        private static final Set<File> IN_USE = new HashSet<>();

        /**
         * This is the profile directory, and the key under which the number is held in IN_USE.
         */
        private final File dir;

        /**
         * The channel stays open for the whole run, because closing it would also release the
         * lock.
         */
        private final FileChannel channel;

        private final FileLock lock;

        private Profile(File dir, FileChannel channel, FileLock lock) {
            this.dir = dir;
            this.channel = channel;
            this.lock = lock;
        }

        /** The first free profile starting with "1". */
        static Profile reserve(File profiles) throws IOException {
            Files.createDirectories(profiles.toPath());
            // The loop has no upper bound and keeps trying numbers 1, 2, 3 and so on until a lock
            // succeeds.
            for (int number = 1; ; number++) {
                File candidate = new File(profiles, String.valueOf(number)).getAbsoluteFile();
                // A FileLock is held for the whole JVM, and a second tryLock from this JVM on a
                // locked region throws OverlappingFileLockException instead of returning null. The
                // set therefore reserves a number among threads first.
                synchronized (IN_USE) {
                    if (!IN_USE.add(candidate)) {
                        continue;
                    }
                }
                // The lock file is a sibling "N.lock" next to the profile directory "N". It is
                // created if absent and never deleted, so it is reused by later runs.
                FileChannel channel = FileChannel.open(
                        new File(profiles, number + ".lock").toPath(),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                // tryLock returns null when another process holds the lock.
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return new Profile(candidate, channel, lock);
                }
                channel.close(); // Another process has the profile, try the next
                synchronized (IN_USE) {
                    IN_USE.remove(candidate);
                }
            }
        }

        String uri() {
            // This gives the file URI form that LibreOffice's -env:UserInstallation argument
            // takes.
            return dir.toPath().toUri().toString();
        }

        void release() throws IOException {
            try {
                // The finally block frees the number in IN_USE even if releasing the lock or
                // closing the channel throws.
                lock.release();
                channel.close();
            } finally {
                synchronized (IN_USE) {
                    IN_USE.remove(dir);
                }
            }
        }
    }

}
