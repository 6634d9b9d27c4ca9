/*
 * Runs as a test thread that writes numbered trace lines through a Trace created for the given
 * instance name, sleeping before each line. The batch method always sets the interrupt flag on
 * return, so run performs one batch, waits three seconds and ends. A failed sleep or trace write
 * stops the batch early.
 */
package com.wn.retail.jpos113base.trace;

/**
 * This is a component of the com.wn.retail.jpos113base.trace testing classes.
 * <p>
 * It is not intended to be used by any application classes.
 */
class ThreadRun_Th01 extends Thread {

    String InstanceName = "";
    int maxEntry = 25;
    /**
     * Pause in milliseconds before each trace line; no constructor argument sets it, so each entry
     * waits 11 ms.
     */
    int waitEntry = 11;
    boolean locDebug = false;

    //=======================================================================
    public ThreadRun_Th01(String InstName, int EntryLines, boolean bDebug) {
        InstanceName =InstName;
        maxEntry = EntryLines;
        locDebug =  bDebug;
    }
    //=======================================================================

    public void run() {

        if (locDebug) System.out.println( "TraceTest_RunTh01_002: Marke \n" );

        for (;;) {
            // Since the batch method sets the flag before it returns, this check ends the loop
            // after the first batch.
            if (isInterrupted()) {
                if (locDebug) System.out.println( "TraceTest_RunTh01_003: Stop \n" );
                return;
            }
            if (locDebug) System.out.println( "TraceTest_RunTh01_004: Marke \n" );

            TraceLines_Th01 (maxEntry, waitEntry);

            if (locDebug) System.out.println( "TraceTest_RunTh01_006: Marke \n" );
        }
    }

    //-----------------------------------------------------------------------
    private void TraceLines_Th01(int maxEntrys, int WaitForEntry)
    {
        int i;
        boolean loop = true;
        if (locDebug) System.out.println( "TraceLine_Th01 01: start \n" );

        int maxEntry = maxEntrys;
        int waitEntry = WaitForEntry;
        int EntryNo     = 0;
        String EntryName = "Th01_Name_";
        String EntryTrace = "";
        String EntryNumber = "";

        Trace trace = new Trace(InstanceName);
        if (locDebug) System.out.println( trace );

        // With 25 entries the lines run from a1 = 1, a2 = Th01_Name_1 to a1 = 25, a2 =
        // Th01_Name_25, sleeping about 25 * 11 = 275 ms in all.
        for ( i=0; (i< maxEntry) && (loop); i++) {
            // Create new trace entry for summary.
            EntryTrace = EntryName;
            EntryNo++;
            EntryNumber = Integer.toString( EntryNo );
            EntryTrace = EntryTrace + EntryNumber;

            // Wait for running test.
            try {
                Thread.sleep( waitEntry );
            } catch (InterruptedException ie) {
                // Go to end of loop.
                if (locDebug) System.out.println( "TraceLine_Th01 10: InterruptedException \n" );
                // The caught exception clears the interrupt flag, so it is set again here for run
                // to see.
                interrupt();
                loop = false;
            } // catch InterruptedException
            if (!loop) break;

            // Write data to trace.
            try {
                trace.println( Trace.USER, Trace.METHOD, "a1 = "+EntryNo+", a2 = "+EntryTrace );
            } catch (Exception ex) {
                // Go to end of loop.
                if (locDebug) System.out.println( "TraceLine_Th01 14: Exception \n" );
                // Any exception from the trace write ends the batch early.
                interrupt();
                loop = false;
            } // catch
            if (!loop) break;

        } // For end.
        if (locDebug) System.out.println( "TraceLine_Th01 16: For-End \n" );

        try {
            Thread.sleep( 3000 );
        } catch (InterruptedException ie) {
            if (locDebug) System.out.println( "TraceLine_Th01 20: InterruptedException \n" );
            interrupt();
        }
        // Sets the flag in every case, which makes run return on its next check.
        interrupt();
        return;
    } // Method end.

} // Class end.
