package com.wn.retail.jpos113base.trace;

/**
 * The com.wn.retail.jpos113base.trace.Trace test class.
 * This is the main application.
 */
public class TraceTester
{
    public static final String SVN_REVISION = "$Revision: 635 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 11:53:03#$";
    

    public static void main(String[] args) throws Exception
    {
        boolean Thread_th01_activ = true;
        boolean Thread_th02_activ = true;

        // Entries per thread. With the threads' fixed waits of 11 and 20 ms, they finish after
        // roughly 6.3 s and 9 s.
        int Thread_th01_EntryNumber = 300;
        int Thread_th02_EntryNumber = 300;

        boolean locDebug = false;
        boolean ThreadFlag = false;


        if (locDebug) System.out.println( "\n TraceTest_01: Test-Start \n" );


        /* Short pause before the threads are created. */
        Thread.sleep (100);

        /*Create Thread th01 with running time and debug activation*/
        ThreadRun_Th01 th01  = new ThreadRun_Th01 ("TraceTester_1", Thread_th01_EntryNumber, locDebug);

        /*Create Thread th02 with running time and debug activation*/
        ThreadRun_Th02 th02  = new ThreadRun_Th02 ("TraceTester_1", Thread_th02_EntryNumber, locDebug);

        // These flags only decide which threads start. Both thread objects are always created.
        if (Thread_th01_activ) {
            if (locDebug) System.out.println( "TraceTest_06: Trace-Start th01 \n" );
            th01.start();
        }
        if (Thread_th02_activ) {
            if (locDebug) System.out.println( "TraceTest_08: Trace-Start th02 \n" );
            th02.start();
        }

        // Nothing here interrupts the threads. They stop by themselves after their entries and a 3
        // s pause.
        try {
            // Time for Threads for running.
            Thread.sleep( 1000 );
        } catch (InterruptedException ie) {
            if (locDebug) System.out.println( "TraceTest_12: InterruptedException \n" );
        }

        /* Wait until Threads are finished.                                           */
        /* Threads are finished by their maximum number of trace entries and          */
        /* their waiting time between the single trace entries.                       */
        /* Finish waiting = No Thread alive.                                          */


        if (locDebug) System.out.println( "TraceTest_14: Warten bis Threads beendet sind \n" );

        // Poll once a second until th01 ends. th02 keeps running meanwhile, so its loop below may
        // end at once.
        if (Thread_th01_activ) {
            // ThreadFlag is set on every pass of the body, so its value from an earlier loop does
            // not matter.
            do {
                if (th01.isAlive())
                {
                    Thread.sleep (1000);
                    ThreadFlag = false;
                } else {
                    ThreadFlag = true;
                }
            } while (!ThreadFlag);
            if (locDebug) System.out.println( "TraceTest_16: Thread 01 beendet \n" );
        }

        if (Thread_th02_activ) {
            do {
                if (th02.isAlive())
                {
                    Thread.sleep (1000);
                    ThreadFlag = false;
                } else {
                    ThreadFlag = true;
                }
            } while (!ThreadFlag);
            if (locDebug) System.out.println( "TraceTest_18: Thread 02 beendet \n" );
        }

        Thread.sleep (1000);
        if (locDebug) System.out.println( "TraceTest_20: Test-Ende \n" );

        return;

    }
}
