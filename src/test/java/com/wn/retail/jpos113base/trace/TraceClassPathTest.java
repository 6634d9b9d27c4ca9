/*
 * Checks that Trace takes its settings either from the configuration on the class path or from a
 * profile built in code. In the first test, module TraceTester_1 writes to TraceTester.trc with a
 * system-info header, while OtherModule stays off. In the second, a profile built in code sends
 * its own module and a listed helper module to one file. Each test deletes its file first, so the
 * assertions see only the lines from this run.
 */
package com.wn.retail.jpos113base.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Trace configured by the shipped com.wn.retail.jpos.trace.properties on the class path.
 * The tests run in target/, where the relative trace file names land.
 */
public class TraceClassPathTest
{
    //---------------------------------------------------------------------------
    @Test
    public void shippedConfigurationTracesTraceTesterModuleOnly() throws Exception
    {
        File file = new File("TraceTester.trc");
        // Starting from no file means the header and the line checked below must come from this
        // run; if the file is absent, delete just returns false.
        file.delete();
        Trace trace = new Trace("TraceTester_1");
        Trace other = new Trace("OtherModule");
        trace.println(Trace.USER, Trace.METHOD, "class path line");

        // OtherModule is not matched by the shipped configuration, so a user-scope method line
        // would not be written for it.
        assertFalse(other.isOn(Trace.USER, Trace.METHOD));
        String text = Files.readString(file.toPath());
        assertTrue(text.contains("SYSTEM-INFO:\n\nJavaVM vendor  :"));
        // Expected line shape for this profile: " : scope : category : module : thread : message".
        assertTrue(text.contains(" : USR : ME : TraceTester_1 : main : class path line\n"));
    }

    //---------------------------------------------------------------------------
    @Test
    public void ownProfileWritesItsModulesToItsOwnFile() throws Exception
    {
        File file = new File("own-profile.trc");
        file.delete();
        // The array lists extra modules that share this profile, so Helper is routed to
        // own-profile.trc as well.
        Trace own = new Trace("OwnModule", new String[] {"Helper"}, file.getPath(), 0, 0);
        own.println(Trace.INTERNAL, Trace.EVENT, "own line");
        // Helper gets its own Trace object, created only after the profile that names it.
        new Trace("Helper").println(Trace.USER, Trace.STATUS, "helper line");

        String text = Files.readString(file.toPath());
        // This profile writes lines as "| module| thread| message", a different shape from the
        // class-path configuration.
        assertTrue(text.contains("| OwnModule| main| own line\n"));
        assertTrue(text.contains("| Helper| main| helper line\n"));
    }
}
