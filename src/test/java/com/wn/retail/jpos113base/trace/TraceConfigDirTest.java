/*
 * Writes a fallback trace properties file into a scratch directory and points
 * WNJavaPOS.PropertiesFiles.dir at it, once before all tests. Each test then creates Trace objects
 * whose modules match one profile in that file. The tests check scope and category filtering and
 * field layout, rotation by file size and file count, two profiles aimed at one target, and a
 * static profile switched on and off at run time. The directory, the file and the system property
 * are shared by every test.
 */
package com.wn.retail.jpos113base.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trace configured by a com.wn.retail.util.trace.properties (the fallback file)
 * in the directory that WNJavaPOS.PropertiesFiles.dir names.
 */
public class TraceConfigDirTest
{
    /**
     * Absolute, so the target paths written into the properties and the system property do not
     * depend on the working directory.
     */
    private static File dir = new File("config-dir-test").getAbsoluteFile();

    //---------------------------------------------------------------------------
    @BeforeClass
    public static void writeConfiguration() throws Exception
    {
        // Old files are cleared so rotation and content checks see only this run's output.
        if (dir.exists())
            for (File f : dir.listFiles())
                f.delete();
        dir.mkdirs();
        // The trailing slash lets each target read as the directory plus a file name.
        String d = dir.getPath() + "/";
        // The profile "fields" keeps only user scope and the method and event categories, and
        // prints the module padded to 8, the category and the message, joined by " | ". The
        // profiles "two" and "three" rotate at filesize 5, keeping 2 and 3 files. The profiles
        // "first" and "second" aim at the same file. The static profile is not listed in profiles
        // and only sets a target.
        Files.writeString(new File(dir, "com.wn.retail.util.trace.properties").toPath(),
            "profiles = fields, two, three, first, second\n"
            + "fields.filter.modules = Fields\n"
            + "fields.filter.scope = user\n"
            + "fields.filter.categories = method, event\n"
            + "fields.output.fields = module:8, category, message\n"
            + "fields.output.separator = \" | \"\n"
            + "fields.output.target = " + d + "fields.trc\n"
            + "two.filter.modules = Two\n"
            + "two.output.target = " + d + "two.trc\n"
            + "two.output.filesize = 5\n"
            + "two.output.filesnumber = 2\n"
            + "three.filter.modules = Three\n"
            + "three.output.target = " + d + "three.trc\n"
            + "three.output.filesize = 5\n"
            + "three.output.filesnumber = 3\n"
            + "first.filter.modules = First\n"
            + "first.output.target = " + d + "same.trc\n"
            + "first.output.filesize = 5\n"
            + "second.filter.modules = Second\n"
            + "second.output.target = " + d + "same.trc\n"
            + "second.output.filesize = 5\n"
            + "profile_static.output.target = " + d + "static.trc\n");
        // Set after the file exists, so whichever Trace first reads the configuration finds the
        // file.
        System.setProperty("WNJavaPOS.PropertiesFiles.dir", dir.getPath());
    }

    //---------------------------------------------------------------------------
    private static String read(String name) throws Exception
    {
        // Throws if the file was never written, which fails the calling test.
        return Files.readString(new File(dir, name).toPath());
    }

    //---------------------------------------------------------------------------
    private static void writeLines(Trace trace, String text)
    {
        for (int i = 1; i <= 100; i++)
            trace.println(Trace.USER, Trace.METHOD, text + " " + i);
    }

    //---------------------------------------------------------------------------
    @Test
    public void profileFiltersScopeAndCategoryAndShapesTheLine() throws Exception
    {
        Trace trace = new Trace("Fields");
        trace.println(Trace.USER, Trace.METHOD, "kept");
        // Dropped because status is not among the profile's categories.
        trace.println(Trace.USER, Trace.STATUS, "status dropped");
        // Dropped because the profile keeps only user scope.
        trace.println(Trace.INTERNAL, Trace.METHOD, "internal dropped");

        String text = read("fields.trc");
        // The header names the configured fields in upper case and ends with a space.
        assertTrue(text.contains("FIELDS: MODULE CATEGORY MESSAGE \n"));
        // "Fields" is 6 characters, padded to 8 as "Fields  ", then the separator " | " gives
        // "Fields   | ME | kept".
        assertTrue(text.contains("\nFields   | ME | kept\n"));
        assertFalse(text.contains("dropped"));
    }

    //---------------------------------------------------------------------------
    @Test
    public void fullFilesAreRotatedIntoTheConfiguredNumberOfFiles() throws Exception
    {
        writeLines(new Trace("Two"), "two");
        writeLines(new Trace("Three"), "three");

        assertTrue((read("two.trc") + read("two_old.trc")).contains(" : two 100\n"));
        assertFalse(new File(dir, "two_old_01.trc").exists());

        // With filesnumber 3 the old files are numbered _old_01 and _old_02, so neither an
        // unnumbered old file nor _old_03 may exist.
        assertFalse(new File(dir, "three_old.trc").exists());
        assertFalse(new File(dir, "three_old_03.trc").exists());
        // Staying under 10000 bytes after 100 lines shows that the file was rotated.
        assertTrue(new File(dir, "three.trc").length() < 10000);
        assertTrue((read("three.trc") + read("three_old_01.trc")).contains(" : three 100\n"));
        // the newer old file holds the later lines
        assertTrue(lastNumber(read("three_old_01.trc")) > lastNumber(read("three_old_02.trc")));
    }

    //---------------------------------------------------------------------------
    private static int lastNumber(String text)
    {
        // Trimming drops the final newline, so the last element is the last real line; for "... :
        // three 57" the result is 57.
        String[] lines = text.trim().split("\n");
        String last = lines[lines.length - 1];
        return Integer.parseInt(last.substring(last.lastIndexOf(' ') + 1));
    }

    //---------------------------------------------------------------------------
    @Test
    public void secondProfileOnTheSameFileWritesToItsOwnNameAndKeepsItsLimit() throws Exception
    {
        Trace first = new Trace("First");
        Trace second = new Trace("Second");
        writeLines(first, "first");
        writeLines(second, "second");

        // "first" keeps the configured name same.trc and its own old file.
        assertTrue((read("same.trc") + read("same_old.trc")).contains(" : first 100\n"));
        // "second" is moved to same+1.trc, so it cannot mix its lines with those of "first".
        String own = read("same+1.trc") + read("same+1_old.trc");
        assertTrue(own.contains(" : second 100\n"));
        assertFalse(own.contains(" : first "));
    }

    //---------------------------------------------------------------------------
    @Test
    public void controlTraceWritesThroughStaticProfileWhileEnabled() throws Exception
    {
        // DC-Scanner matches no listed profile, so it writes only while enabled through the static
        // profile.
        Trace scanner = new Trace("DC-Scanner");
        scanner.println(Trace.USER, Trace.METHOD, "scanner off");
        Trace.setTraceEnabled("DC-Scanner", true);
        scanner.println(Trace.USER, Trace.METHOD, "scanner on");
        Trace.setTraceEnabled("DC-Scanner", false);
        scanner.println(Trace.USER, Trace.METHOD, "scanner off again");

        String text = read("static.trc");
        assertTrue(text.contains(" : USR : ME : DC-Scanner : main : scanner on\n"));
        // This also covers "scanner off again", because the check matches the prefix "scanner
        // off".
        assertFalse(text.contains("scanner off"));
    }
}
