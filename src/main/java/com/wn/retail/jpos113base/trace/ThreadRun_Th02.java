/*
 * Works like the first test thread but waits 20 ms per entry and writes b1 and b2 values under its
 * own entry names. run calls the batch method, which sets the interrupt flag when it finishes, so
 * the thread writes one batch, holds for three seconds and stops. Both threads can share one
 * instance name, so their lines may interleave in the same trace.
 */
package com.wn.retail.jpos113base.trace;

/**
 * This is a component of the com.wn.retail.jpos113base.trace testing classes.
 * <p>
 * It is not intended to be used by any application classes.
 */
class ThreadRun_Th02 extends Thread {

    String InstanceName = "";
    int maxEntry = 25;
    /**
     * Fixed pause in milliseconds before each entry, as the constructor leaves it unchanged.
     */
    int waitEntry = 20;
    boolean locDebug = false;

    //=======================================================================
    public ThreadRun_Th02(String InstName, int EntryLines, boolean bDebug) {
        InstanceName =InstName;
        maxEntry = EntryLines;
        locDebug =  bDebug;
    }
    //=======================================================================

    public void run() {

        if (locDebug) System.out.println( "TraceTest_RunTh02_002: Marke \n" );

        for (;;) {
            if (isInterrupted()) {
                if (locDebug) System.out.println( "TraceTest_RunTh02_003: Stop \n" );
                return;
            }
            if (locDebug) System.out.println( "TraceTest_RunTh02_004: Marke \n" );

            TraceLines_Th02 (maxEntry, waitEntry);

            if (locDebug) System.out.println( "TraceTest_RunTh02_006: Marke \n" );
        }
    }


    //-----------------------------------------------------------------------
    private void TraceLines_Th02(int maxEntrys, int WaitForEntry)
    {
        int i;
        boolean loop = true;
        if (locDebug) System.out.println( "TraceLine_Th02 01: start \n" );

        int maxEntry = maxEntrys;
        int waitEntry = WaitForEntry;
        int EntryNo     = 0;
        String EntryName = "Th02_Name_";
        String EntryTrace = "";
        String EntryNumber = "";

        Trace trace = new Trace(InstanceName);
        if (locDebug) System.out.println( trace );

        // The loop ends after maxEntrys lines or when loop turns false; for 300 entries the sleeps
        // alone add up to about 300 * 20 = 6000 ms.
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
                if (locDebug) System.out.println( "TraceLine_Th02 10: InterruptedException \n" );
                // Thread.sleep clears the flag when it throws, so interrupt restores it for the
                // check in run.
                interrupt();
                loop = false;
            } // catch
            if (!loop) break;

            // Write data to trace.
            try {
                trace.println( Trace.USER, Trace.METHOD, "b1 = "+EntryNo+", b2 = "+EntryTrace );
            } catch (Exception ex) {
                // Go to end of loop.
                if (locDebug) System.out.println( "TraceLine_Th02 14: Exception \n" );
                // A failed trace write sets the flag and leaves the loop.
                interrupt();
                loop = false;


            } // catch
            if (!loop) break;
        } // for: end

        try {
            Thread.sleep( 3000 );
        } catch (InterruptedException ie) {
            if (locDebug) System.out.println( "TraceLine_Th02 20: InterruptedException \n" );
            interrupt();
        }
        // Always sets the flag, so the loop in run stops after this one batch.
        interrupt();
        return;

    } // methode end.

} // class end.
