/*
 * Runs TraceTester and Trace.main as separate programs, each with the current Java binary and the
 * class location of Trace, sending the child's stdout and stderr to a log file. The tests then
 * check the files and output each program produced. The output field holds the log of the latest
 * run, so each assertion reads the run just before it. formatString is also called directly for
 * its zero padding and for values larger than the mask.
 */
package com.wn.retail.jpos113base.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** TraceTester and Trace.main, each run in a child JVM as a user starts them.
 */
public class TraceProgramsTest
{
    /**
     * Set by run, and replaced on each call.
     */
    private String output;

    //---------------------------------------------------------------------------
    /** Runs the class in a child JVM in dir; keeps its output, returns its exit code. */
    private int run(File dir, String... args) throws Exception
    {
        // The directory or jar that holds Trace, used as the child's whole class path.
        String classes = new File(Trace.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Caller arguments come after the class path, so they can add -D options before the main
        // class and its arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-DJavaPOS.XWindows=false", "-cp", classes));
        command.addAll(Arrays.asList(args));
        // The log is named after the run directory, e.g. tracetester-run.out, in the test's own
        // working directory.
        File log = new File(dir.getName() + ".out").getAbsoluteFile();
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(log).start();
        // Fails the test if the child has not ended within 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        output = Files.readString(log.toPath());
        return process.exitValue();
    }

    //---------------------------------------------------------------------------
    @Test
    public void traceTesterWritesBothThreadsIntoThreeRotatedFiles() throws Exception
    {
        File dir = new File("tracetester-run").getAbsoluteFile();
        if (dir.exists())
            for (File f : dir.listFiles())
                f.delete();
        dir.mkdirs();

        // The debug property makes Trace print its profile messages to the output that is counted
        // below.
        assertEquals(0, run(dir, "-DWNJavaPOS.trace.debug=true", "com.wn.retail.jpos113base.trace.TraceTester"));

        // the profiles are built once, though both threads start tracing at the same moment
        assertEquals(1, output.split("WNJavaPOS-Trace: new profile\\(name=tester,", -1).length - 1);
        // The directory listing has no fixed order, so it is sorted before comparing.
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals("[TraceTester.trc, TraceTester_old_01.trc, TraceTester_old_02.trc]", Arrays.toString(files));
        for (String name : files)
            assertTrue(name, new File(dir, name).length() < 10000);
        // the slower thread writes last; a full file is rotated right after its last line
        String newest = Files.readString(new File(dir, "TraceTester.trc").toPath());
        // If TraceTester.trc holds no user line, the last line is in the newest old file.
        if (!newest.contains(" : USR : "))
            newest = Files.readString(new File(dir, "TraceTester_old_01.trc").toPath());
        assertTrue(newest.endsWith(" : USR : ME : TraceTester_1 : Thread-1 : b1 = 300, b2 = Th02_Name_300\n"));
    }

    //---------------------------------------------------------------------------
    @Test
    public void formatPrintsTheValueOrTheUsage() throws Exception
    {
        // The parent of the working directory.
        File dir = new File(".").getAbsoluteFile().getParentFile();
        String main = "com.wn.retail.jpos113base.trace.Trace";

        // Value 1234567 with 3 fraction digits becomes "  1,234.567", which is the mask's 11
        // characters wide.
        assertEquals(0, run(dir, main, "format", "##&,&&&.&&&", "1234567", "3"));
        assertTrue(output.contains("formatString returns: '  1,234.567'"));

        // Too few arguments give exit code 1 and the usage line.
        assertEquals(1, run(dir, main, "format", "&&&.&&&"));
        assertTrue(output.contains("call java " + main + " format <mask> <value> <nk>"));
    }

    //---------------------------------------------------------------------------
    @Test
    public void formatStringFillsTheFractionWithLeadingZeros()
    {
        // 45 with 3 fraction digits is 0.045, and the unused places of the mask are filled with
        // zeros.
        assertEquals("000.045", Trace.formatString("&&&.&&&", 45, 3));
        assertEquals("000.005", Trace.formatString("&&&.&&&", 5, 3));
        // A value wider than the mask keeps all its digits instead of being cut to three integer
        // places.
        assertEquals("1234.567", Trace.formatString("&&&.&&&", 1234567, 3));
    }
}
