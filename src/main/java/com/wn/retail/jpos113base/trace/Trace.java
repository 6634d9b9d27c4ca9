/*
 * Writes formatted trace lines for named modules to stdout, stderr or files, driven by profiles
 * that are read once from a trace properties file. Each Trace instance binds its module to the
 * first profile whose module filter matches it. A module from the fixed list of control names can
 * instead use a shared static profile, which setTraceEnabled switches on per control. println asks
 * isOn whether the scope and category pass the profile's bit masks, builds the line from the
 * profile's output fields, and writes it under one static lock. Static tables register each file
 * target under a unique name and count the characters written, so a file is rotated into numbered
 * backups once it passes its size.
 */
package com.wn.retail.jpos113base.trace;

import com.wn.retail.jpos113base.PropertyFileReader;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Simple trace utility.
 * Neither real Logging nor configurable minimum level is implemented.
 */
public class Trace
{
    /** Subversion revision. */
    public static final String SVN_REVISION = "$Revision: 18299 $";

    /** Subversion date. */
    public static final String SVN_DATE = "$LastChangedDate:: 2014-10-07 15:02:54#$";

    // Trace scopes
    /** Trace scope: user. */
    public static final int USER = 1;
    /** Trace scope: internal. */
    public static final int INTERNAL = 2;

    // Trace categories
    /** Trace category: method. */
    public static final int METHOD = 1;
    /** Trace category: event. */
    public static final int EVENT = 2;
    /** Trace category: exception. */
    public static final int EXCEPTION = 4;
    /** Trace category: status. */
    public static final int STATUS = 8;
    /** Trace category: instance. */
    public static final int INSTANCE = 16;
    /** Trace category: database. */
    public static final int DATABASE = 32;
    /** Trace category: special. */
    public static final int SPECIAL = 0x400;

    // Output fields
    /** Output field: time. */
    private static final int TIME = 1;
    /** Output field: scope. */
    private static final int SCOPE = 2;
    /** Output field: category. */
    private static final int CATEGORY = 3;
    /** Output field: module. */
    private static final int MODULE = 4;
    /** Output field: thread. */
    private static final int THREAD = 5;
    /** Output field: message. */
    private static final int MESSAGE = 6;

    // Special
    /** Special: all. */
    private static final int ALL = -1;


    /** Flag for debugging.
    When turned on prints internal trace messages to stdout.
 */
    private static boolean debug = false;

    /**
     * Reads the debug switch once at class load. Boolean.getBoolean is true only when the system
     * property WNJavaPOS.trace.debug equals "true", ignoring case. A SecurityException leaves
     * verbose output off.
     */
    static
    {
        try
        {
            debug = Boolean.getBoolean("WNJavaPOS.trace.debug");
        }
        catch (SecurityException e) {}
    }


    /** Initialization done flag. */
    private static boolean traceInitialized = false;

    /** Initialization failed flag. */
    private static boolean initFailed = false;

    /** Indent blanks. */
    private static String blanks = "                    ";

    /** Profile list. */
    private static Vector profiles;

    /** Static profile. */
    private static Profile staticProfile = null;

    /** Frame was shown flag. */
    private static boolean frameWasShown = false;

    /** application start time */
    private static long startTime = 0L;

    /** List of control names. */
    static private String[] controlNames =
    {
        "DC-BumpBar",
        "DC-CashChanger",
        "DC-CashDrawer",
        "DC-CAT",
        "DC-CheckScanner",
        "DC-CoinDispenser",
        "DC-FiscalPrinter",
        "DC-HardTotals",
        "DC-Keylock",
        "DC-LineDisplay",
        "DC-MICR",
        "DC-MotionSensor",
        "DC-MSR",
        "DC-PINPad",
        "DC-PointCardRW",
        "DC-POSKeyboard",
        "DC-POSPower",
        "DC-POSPrinter",
        "DC-RemoteOrderDisplay",
        "DC-Scale",
        "DC-Scanner",
        "DC-SignatureCapture",
        "DC-ToneIndicator",
        "DC-Belt",
        "DC-ItemDispenser",
        "DS-ScaleTransaction"
    };

    /** List of control enabled flags. */
    static private boolean[] controlTraceEnabled;

    /**
     * Gives each entry of controlNames an enable flag at the same index, all starting off. A
     * control traces through the static profile only after setTraceEnabled switches its flag on.
     */
    static
    {
        // initialize array...
        controlTraceEnabled = new boolean[controlNames.length];
        for (int i = 0; i < controlTraceEnabled.length; i++)
        {
            controlTraceEnabled[i] = false;
        }
    }

 /** set after a write error to suppress any further output */
    private static int writeFailed = 0;


    /** max number of trace files kept per target */
    private static int maxFilesNumber = 5;

    /** minimum file size */
   private static int minFileSize = 5 ;      // 5 KB

    /** file extension for old trace files*/
    private static String oldExt = "_old";

    /** TraceFilesManagement_P3 is active */
    private static boolean P3activFlag = false;


    /** initialization flag of the trace file table */
    private static int  statFileConflictInit = 0;

    /** store all different configured trace files names*/
    private static String[]  statFileConflictField = new String[20];

    /** actual length of all different configured trace files*/
    private static long[]  statFileConflictLength = new long[20];

    // control handling : enabled = true ,  disabled = false
    private static boolean bTraceFiles = false ;

    /** Synchronisation object. */
    private static Object syncWrite = new Object();

    /** Format buffer. */
    private static char[] formatBuffer = new char[40];

    /**
     * Matched by exact string against profile module filters and control names, and printed in the
     * MODULE field.
     */
    private String module;
    /**
     * Null when the module is only a known control; output then goes through the static profile.
     */
    private Profile profile;
    /**
     * True only after the constructor found a profile or control entry and opened its output;
     * while false, isOn reports false for every scope and category.
     */
    private boolean prepared;
    // index into controlNames / controlTraceEnabled, -1 if the module is no control
    private int controlIndex = -1;


    /** Enable or Disable a Trace functionality. The name is the Control Name, e.g. DC-Keylock
     * @param profileName
     * @param newState set true for Enabled
    */
    public static void setTraceEnabled(String profileName,boolean newState)
    {
        // Loads the configuration if no Trace has done so yet; if loading failed, the flag is left
        // unchanged.
        if (!init())
            return;
        int i;
        verboseMsg("setTraceEnabled: (" + profileName + ", " + newState + ")");
        // Uses an exact, case-sensitive name match, e.g. "DC-Scanner" sets index 20. A name not in
        // controlNames changes nothing and raises no error.
        for (i=0;i < controlTraceEnabled.length; i++)
        {
            if (controlNames[i].equals(profileName))
            {
                // isOn reads this flag on every call, so existing instances for the control follow
                // the switch at once, without being rebuilt.
                controlTraceEnabled [i] = newState;
                verboseMsg("setTraceEnabled: idx=" + i + " is " + newState);
                break;
            }
        }
    }


    //---------------------------------------------------------------------------
    private Trace()
    {
    }


    /**
     * Loads the configuration, looks up the module's index in controlNames, then searches the
     * profiles in their configured order. Any exception is caught, so construction never fails; it
     * only leaves prepared false, and the instance then traces nothing.
     */
    public Trace(String module)
    {
        try
        {
            boolean profileFound = false;
            this.module = module;
            profile = null;
            prepared = false;

            verboseMsg("Trace: ctor(" + module + ") called");
            // Only the first call in the process loads the properties; after a failed load, every
            // later constructor stops here.
            if (!init())
            {
                verboseMsg("Trace: ctor(" + module + ") : init failed");
                return;
            }
            // Looked up even when a profile matches, because isOn falls back to the static profile
            // when the own profile's masks reject a line.
            controlIndex = -1;
            for (int i=0; i< controlTraceEnabled.length; i++)
            {
                if (controlNames[i].equals(module))
                {
                    controlIndex = i;
                    break;
                }
            }

            // Null when the properties have no "profiles" key; then only control modules can
            // become prepared.
            if (profiles != null)
            {
                Enumeration profilesEnum = profiles.elements();
                while (profilesEnum.hasMoreElements())
                {
                    Profile p = (Profile) profilesEnum.nextElement();
                    if (debug)
                        verboseMsg("Trace: ctor(" + module + ") : p.filerModules:"
                            + (p.filterModules==null ? "<null>" : p.filterModules.toString()));
                    // A null module filter accepts every module. Otherwise Vector.indexOf compares
                    // with equals, so the name must equal a listed token. The first match in the
                    // "profiles" order wins: with "profiles=A B" and A listing no modules, B is
                    // never chosen.
                    if (p.filterModules == null || p.filterModules.indexOf(module) >= 0)
                    {
                        profile = p;
                        profileFound = true;
                        break;
                    }
                }
            }

            // A control name without an own profile still counts as found; profile stays null and
            // println uses staticProfile.
            if (!profileFound && controlIndex >= 0)
                    profileFound = true;


            if (!profileFound)
            {
                verboseMsg("Trace: no profile for module " + module);
                return;
            }

            // For a control-only module nothing is opened here; isOn opens the static profile
            // lazily.
            if (profile != null)
            {
                // Profile.init opens the writer and writes the header. On failure prepared stays
                // false, and because the profile remembers the failure, later modules bound to it
                // fail the same way.
                if (profile.init() == false)
                    return;
                verboseMsg("Trace: prepared to use profile " + profile.name + " for module " + module);
            }

            // Set last, so it is true only when every step above succeeded.
            prepared = true;
        }
        catch (Exception e)
        {
            verboseMsg("Trace: constructor for module " + module + " failed: " + e.getMessage());
            return;
        }
    }

    /**
     * Returns the module name of this trace.
     * @return the module name
     */
    public String getModuleName()
    {
        return this.module;
    }

    /**
     * If the common constructor could not prepare this module, builds a profile named "ProfileX".
     * It accepts every scope and category for this module and the extra names, writes time,
     * module, thread and message separated by "| ", and appends to outputTarget with the given
     * size in KB and file count. A null modules array throws inside the try; verboseMsg reports it
     * and the instance stays unprepared.
     */
    public Trace(String module,String[] modules,String outputTarget,int outputFilesize,int outputFilesNumber)
    {
        this(module);

        if (this.prepared)
        {
            verboseMsg("Trace(" + module + "): prepared by common constructor");
        }

        else
        {
            verboseMsg("Trace(" + module + "): not prepared by common constructor; creating new Profile...");

            try
            {
                String _name               = "ProfileX";
                boolean _dateAbsolute      = true;
                int _filterScope           = ALL;
                int _filterCategories      = ALL;
                Vector _filterModules      = new Vector();
                // This module comes first, and every listed name is added, so later Trace(module)
                // constructors for any of these names find this profile through the shared list.
                _filterModules.add(module);
                for (int i=0; i<modules.length; i++)
                    _filterModules.add(modules[i]);
                Vector _outputFields       = new Vector();
                _outputFields.add(new OutputField(TIME,0));
                _outputFields.add(new OutputField(MODULE,0));
                _outputFields.add(new OutputField(THREAD,0));
                _outputFields.add(new OutputField(MESSAGE,0));
                String _outputSeparator    = "| ";
                boolean _outputAppend      = true;
                // This local shadows the field. The field is set only after init succeeds, so a
                // profile whose output cannot be opened is neither used nor added to the list.
                Profile profile = new Profile(_name,_dateAbsolute,_filterScope,_filterCategories,
                                      _filterModules,outputTarget,outputFilesize,outputFilesNumber,_outputFields,
                                      _outputSeparator,_outputAppend);
                if (profile.init())
                {
                    this.profile = profile;
                    this.prepared = true;
                    // Marks the warning window as shown for the whole process once tracing is set
                    // up this way.
                    frameWasShown = true;
                    // profiles is null when loading failed or no profiles were listed, so the list
                    // is created on demand.
                    if (profiles == null)
                        profiles = new Vector();
                    profiles.add(profile);
                }
                else
                    verboseMsg("Trace(" + module + "): init() created Profile failed.");
            }
            catch (Exception e)
            {
                verboseMsg("Trace(" + module + "): creating new Profile failed: " + e.getMessage());
            }
        }
    }


    //---------------------------------------------------------------------------
    private static void showWarningFrame()
    {
        // static warning frame section
        if (frameWasShown)
            return;
        // Shows the notice window at most once per process. The system property JavaPOS.XWindows
        // set to "false" in any case, or a SecurityException while reading it, suppresses the
        // window for good.
        try
        {
            String s1 = System.getProperty("JavaPOS.XWindows", "true");
            if (s1.equalsIgnoreCase("false"))
            {
                frameWasShown = true;
                return;
            }
        }
        catch (SecurityException se)
        {
            frameWasShown = true;
            return;
        }
        // Set before the window is built, so a failure while building it, which the catch below
        // swallows, does not cause a new attempt on every traced line.
        frameWasShown = true;

        try
        {
            String note = "NOTE:\n\n Examplecorp JavaPOS Trace is enabled for at least one module.\n\n This may significantly reduce performance and,\n depending on your trace settings, could result\n in writing full the local hard disk.\n\n Trace should be switched off in live installations.\n\n In order not to show this frame set jvm option JavaPOS.XWindows=false\n\n";
            Frame f = new Frame("Examplecorp JavaPOS Trace WARNING");
            // Local listener so that the window's close button disposes it; an AWT Frame does
            // nothing on close without such a listener.
            class MyTraceFrameAdapter extends WindowAdapter
            {
                Frame f;

                public MyTraceFrameAdapter(Frame f)
                {
                    this.f = f;
                }

                public void windowClosing(WindowEvent e)
                {
                    f.dispose();
                }
            }
            MyTraceFrameAdapter l = new MyTraceFrameAdapter(f);
            f.addWindowListener(l);
            f.add(new TextArea(note));
            // pack sizes the frame to the text area before it is shown, so getBounds below gives
            // the width and height used for centring.
            f.pack();
            f.show();
            Rectangle  R = f.getBounds();
            Dimension  S = Toolkit.getDefaultToolkit().getScreenSize();
            // Moves the frame by half the screen size minus half the frame size from its current
            // place. Example: a frame at x=0 that is 400 wide, on a screen 1280 wide, moves to
            // 0+640-200=440.
            int x = R.x + S.width / 2 - R.width / 2;
            int y = R.y + S.height / 2 - R.height / 2;
            // The clamp to 1 keeps the top-left corner on screen when the frame is larger than the
            // screen.
            if (x < 1) x = 1;
            if (y < 1) y = 1;
            f.setLocation(x, y);
        }
        catch (Exception e1) {}
    }


    //---------------------------------------------------------------------------
    private synchronized static boolean init()
    {
        // Loads the properties and builds the profiles once per process, synchronized on the class
        // so concurrent constructors do not load twice. A failure is sticky: initFailed makes
        // every later call return false without retrying.
        if (initFailed)
            return false;

        if (!traceInitialized)
        {
            try
            {
                Properties properties = getProperties();
                profiles = getProfiles(properties);
                // Also set when getProfiles returned null because the "profiles" key is missing;
                // that counts as a successful load with only the static profile.
                traceInitialized = true;
            }
            catch (Exception e)
            {
                initFailed = true;
                verboseMsg("init: init failed: " + e.getMessage());
                return false;
            }
        }
        return true;
    }


    //---------------------------------------------------------------------------
    public synchronized void println(int scope,int category,String message)
    {
        // actLine keeps the built text so the failure message below can show it.
        String actLine = "";
        // writeFailed is static: once any instance fails to write, every instance in the process
        // stops writing.
        if(writeFailed > 0)     // a previous write failed
        {
            return;
        }
        try
        {
            if (isOn(scope,category) == false)
            {
                return;
            }
            // Takes the instance's own profile if it has one, else the shared static profile that
            // isOn checked for control modules.
            Profile p = profile == null ? staticProfile : profile;

            Enumeration e_num = p.outputFields.elements();
            StringBuffer line = new StringBuffer(200);
            while (e_num.hasMoreElements())
            {
                // The separator goes only between fields. The test is on the line's length, so a
                // first field that yields an empty string also drops the next separator.
                if (line.length() > 0)
                {
                    line.append(p.outputSeparator);
                }
                OutputField outputField = (OutputField) e_num.nextElement();
                switch (outputField.type)
                {
                    case TIME:
                        if (p.dateAbsolute)
                        {
                            // Absolute date and time with milliseconds, formatted by a new
                            // formatter for each line.
                            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            line.append(f.format(new Date()));
                        }
                        else
                        {
                            // Time in seconds with three decimals, counted from the first getTime
                            // call, e.g. 12345 ms gives "012.345".
                            line.append(getTime());
                        }
                        break;
                    case SCOPE:
                        line.append(scope2string(scope));
                        break;
                    case CATEGORY:
                        line.append(category2string(category));
                        break;
                    case MODULE:
                        // Width 0 prints the value as it is; any other width pads or cuts it with
                        // setLength.
                        line.append(outputField.width == 0 ? module : setLength(module,outputField.width));
                        break;
                    case THREAD:
                        line.append(outputField.width == 0 ? getThreadName() : setLength(getThreadName(),outputField.width));
                        break;
                    case MESSAGE:
                        line.append(outputField.width == 0 ? message : setLength(message,outputField.width));
                        break;
                }
            }
            line.append("\n");

        // The count is -1 for a target whose name is not in the file table, such as stdout or
        // stderr. It is 0 for a registered file that has not been seeded yet or was reset by a
        // rotation, and only 0 starts TraceFilesManagement_P2.
        long locEntryLen = getActFileLength(p.outputTarget);
        if (locEntryLen == 0L)
           TraceFilesManagement_P2(p);

        // Counts the line's characters, not encoded bytes, toward the rotation limit, and adds
        // them before the write so P3 below sees the total including this line.
        if(bTraceFiles)
             actFileLengthEntry(p.outputTarget,line.length());

            actLine = line.toString();
            // syncWrite is one static lock for all profiles. println locks only its own instance,
            // while instances of different modules share a profile and its writer. P3 runs inside
            // this lock, so no other line is written while the file is closed and renamed.
            synchronized (syncWrite)
            {
                p.fileWriter.write(line.toString());
                // Flushed after each line, so the file holds everything up to the last call.
                p.fileWriter.flush();
                if (bTraceFiles)
                    TraceFilesManagement_P3(p);

            }
        }
        catch (Exception e)
        {
            // Any failure, including one passed on from rotation, disables this instance and sets
            // the global writeFailed flag; the stack trace goes to System.err.
            prepared = false;
            writeFailed = 1;
            verboseMsg("println: failed: actLine " + actLine + "\n");
            verboseMsg("println: println failed: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }


    //---------------------------------------------------------------------------
    public boolean isOn(int scope,int category)
    {
        // priority 1: use local profile
        if (profile != null && prepared && (scope & profile.filterScope) != 0 && (category & profile.filterCategories) != 0)
        {
            // For the own profile, a line passes when its scope bit and its category bit are both
            // in the profile's masks, e.g. scope USER (1) with mask ALL (-1) gives 1 & -1 = 1. The
            // first check that passes in the process opens the warning window.
            if (frameWasShown == false) showWarningFrame();
            return true;
        }
        // priority 2: use local controlProfile
        if (controlIndex < 0)
            return false; // local profile + no control for this module

        // A control traces through the static profile only while its flag from setTraceEnabled is
        // on. This check also runs when an own profile exists but its masks rejected the line.
        if (controlTraceEnabled [controlIndex] == false)
            return false; // local profile + control is switched off

        // from here we will use staticProfile
        if (!prepared)
            return false; // not prepared

        // Stays null until getProfiles has built it during a successful load.
        if (staticProfile == null)
            return false;

        // The static profile opens its output here, on the first line that some enabled control
        // wants to write, so nothing is opened for controls that are never enabled.
        if (staticProfile.initialized == false)
        {
            if (staticProfile.init() == false)
                return false;
        }

        // The same mask test as above, against the settings read from the profile_static keys.
        if ((scope & staticProfile.filterScope) != 0 && (category & staticProfile.filterCategories) != 0)
        {
            if (frameWasShown == false) showWarningFrame();
            return true;
        }
        else
            return false;
    }


    //---------------------------------------------------------------------------
    public final String toString()
    {
        // Shows module, profile (through Profile.toString, or null) and the prepared state, for
        // diagnostic messages.
        return "{" + module + "|" + profile + "|" + prepared + "}";
    }


    //---------------------------------------------------------------------------
    private static Properties getProperties() throws Exception
    {
        // With the system property WNJavaPOS.PropertiesFiles.dir set, reads the jpos trace file
        // from that directory, else the util trace file there, else returns empty properties.
        // Without the property, the file is read through PropertyFileReader. An exception on
        // either path falls back to PropertyFileReader with the util file name; an exception there
        // reaches init, which marks loading as failed.
        Properties P = null;
        // fall back to the retail util trace properties if reading fails
        try
        {
            String configDir = System.getProperty("WNJavaPOS.PropertiesFiles.dir", null);

            if (configDir != null)
            {
                // "/" is used as path component delimiter;
                // Windows and Unix both accept it.

                boolean found = false;
                FileInputStream in = null;
                // f1 has priority; f2 is read only when f1 could not be opened or loaded.
                String f1 = configDir + "/com.wn.retail.jpos.trace.properties";
                String f2 = configDir + "/com.wn.retail.util.trace.properties";

                P = new Properties();

                try
                {
                    // read f1
                    in = new FileInputStream(f1);
                    P.load(in);
                    in.close();
                    found = true;
                    // This message and the one below go to stdout whether or not debug is on.
                    System.out.println("WNJavaPOS-1.13-Trace: file '" + f1 + "' found.");
                }
                catch (IOException e) {} // this file may be missing

                if (!found)
                {
                    try
                    {
                        // read f2
                        in = new FileInputStream(f2);
                        P.load(in);
                        in.close();
                        found = true;
                        System.out.println("WNJavaPOS-1.13-Trace: file '" + f2 + "' found.");
                    }
                    catch (IOException e) {} // this file may be missing
                }

                // Empty properties still give a static profile with default settings writing to
                // stdout, and no named profiles, so missing files do not stop the application.
                if (!found)
                {
                    // report the error
                    System.out.println("WNJavaPOS-1.13-Trace: neither the file '" + f1 + "' nor the file '" + f2 + "' has been found; ignored.");
                }
            }
            else
            {
                P = PropertyFileReader.readProperties("/com.wn.retail.jpos.trace.properties");
            }

            return P;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // fall back: read the retail.util Trace properties file
            P = PropertyFileReader.readProperties("/com.wn.retail.util.trace.properties");
            return P;
        }
    }


    //---------------------------------------------------------------------------
    private static Vector getProfiles(Properties properties) throws Exception
    {
        // The static profile is built first from keys starting with "profile_static.", so it
        // exists even when no named profiles are listed. Its module list is replaced by an empty
        // vector; isOn uses it through controlIndex and never checks its module filter.
        Vector profiles = new Vector();
        String prop = properties.getProperty("profiles");
        staticProfile = getProfile(properties,"profile_static");
        staticProfile.filterModules = new Vector();
        // A missing "profiles" key returns null rather than an empty list; init treats this as
        // success, and the constructors then prepare only control modules.
        if (prop == null)
            return null;
        // Names are split at blanks and commas, e.g. "profiles=p1, p2" gives p1 and p2, which the
        // constructors search in that order.
        StringTokenizer tok = new StringTokenizer(prop," ,");
        while (tok.hasMoreTokens())
        {
            String profileName = tok.nextToken();
            profiles.addElement(getProfile(properties,profileName));
        }
        // A key that holds only separators gives no names and makes the whole load fail.
        if (profiles.isEmpty())
            throw new Exception("no valid profile");
        return profiles;
    }


    //---------------------------------------------------------------------------
    private static Profile getProfile(Properties properties,String profileName)
    {
        // Reads each setting of one profile from keys named "<profileName>.<setting>", e.g.
        // "p1.output.target". Each helper returns a default when its key is missing, so a name
        // with no keys at all still gives a profile writing all fields to stdout.
        boolean dateAbsolute       = getDateAbsolute(properties,profileName);
        int  filterScope           = getFilterScope(properties,profileName);
        int  filterCategories      = getFilterCategories(properties,profileName);
        Vector filterModules       = getFilterModules(properties,profileName);
        String outputTarget        = getOutputTarget(properties,profileName);
        int outputFilesize         = getOutputFilesize(properties,profileName);
        int outputFilesNumber      = getOutputFilesNumber(properties,profileName);
        Vector outputFields        = getOutputFields(properties,profileName);
        String outputSeparator     = getOutputSeparator(properties,profileName);
        boolean outputAppend       = getOutputAppend(properties,profileName);

        return new Profile(profileName,dateAbsolute,filterScope,filterCategories,
                           filterModules,outputTarget,outputFilesize,outputFilesNumber,outputFields,
                           outputSeparator,outputAppend);
    }


    //---------------------------------------------------------------------------
    private static boolean getDateAbsolute(Properties properties,String profileName)
    {
        // Only "false" or "no", trimmed and in any case, switch to relative times; a missing key
        // or any other value keeps absolute timestamps.
        String prop = properties.getProperty(profileName + ".date.absolute");
        if (prop == null)
            return true;
        if (prop.trim().equalsIgnoreCase("false"))
            return false;
        if (prop.trim().equalsIgnoreCase("no"))
            return false;
        return true;
    }
    //---------------------------------------------------------------------------
    private static int getFilterScope(Properties properties,String profileName)
    {
        String name = profileName + ".filter.scope";
        String prop = properties.getProperty(name);
        int filterScope;
        if (prop == null)
        {
            filterScope = ALL;
        }
        else if (prop.length() == 0)
        {
            filterScope = ALL;
            verboseMsg("getFilterScope: property " + name + ": no value");
        }
        else
        {
            // Tokens are case-sensitive and combined with OR, e.g. "user, internal" gives 1 | 2 =
            // 3, and "all" gives -1, all bits set. Unknown tokens are skipped.
            filterScope = 0;
            StringTokenizer tok = new StringTokenizer(prop," ,");
            while (tok.hasMoreTokens())
            {
                String token = tok.nextToken();
                if (token.equals("user"))
                    filterScope |= USER;
                else if (token.equals("internal"))
                    filterScope |= INTERNAL;
                else if (token.equals("all"))
                    filterScope |= ALL;
                else
                    verboseMsg("getFilterScope: property " + name + ": illegal value " + token);
            }
            // If no token was valid, the mask falls back to ALL, so a wrong value lets every scope
            // through instead of blocking all output.
            if (filterScope == 0)
                filterScope = ALL;
        }
        return filterScope;
    }
    //---------------------------------------------------------------------------
    private static int getFilterCategories(Properties properties,String profileName)
    {
        String name = profileName + ".filter.categories";
        String prop = properties.getProperty(name);
        // Trimmed first, so a value of only blanks counts as empty and gives ALL.
        if (prop != null)
            prop = prop.trim();
        int filterCategories;
        if (prop == null)
        {
            filterCategories = ALL;
        }
        else if (prop.length() == 0)
        {
            filterCategories = ALL;
            verboseMsg("getFilterCategories: property " + name + ": no value");
        }
        else
        {
            // The same OR scheme as for scopes, e.g. "method,exception" gives 1 | 4 = 5; "special"
            // adds 0x400.
            filterCategories = 0;
            StringTokenizer tok = new StringTokenizer(prop," ,");
            while (tok.hasMoreTokens())
            {
                String token = tok.nextToken();
                if (token.equals("method"))
                    filterCategories |= METHOD;
                else if (token.equals("event"))
                    filterCategories |= EVENT;
                else if (token.equals("exception"))
                    filterCategories |= EXCEPTION;
                else if (token.equals("status"))
                    filterCategories |= STATUS;
                else if (token.equals("instance"))
                    filterCategories |= INSTANCE;
                else if (token.equals("database"))
                    filterCategories |= DATABASE;
                else if (token.equals("special"))
                    filterCategories |= SPECIAL;
                else if (token.equals("all"))
                    filterCategories |= ALL;
                else
                    verboseMsg("getFilterCategories: property " + name + ": illegal value " + token);
            }
            if (filterCategories == 0)
                filterCategories = ALL;
        }
        return filterCategories;
    }
    //---------------------------------------------------------------------------
    private static Vector getFilterModules(Properties properties,String profileName)
    {
        String name = profileName + ".filter.modules";
        String prop = properties.getProperty(name);
        Vector filterModules;
        if (prop == null)
        {
            // Null, not an empty list, stands for all modules; the constructor lets a null filter
            // match every module name.
            filterModules = null;
        }
        else if (prop.length()==0)
        {
            filterModules = null;
            verboseMsg("getFilterModules: property " + name + ": no value");
        }
        else
        {
            // The value is not trimmed before the empty check, so a value of only blanks gives an
            // empty list that matches no module.
            filterModules = new Vector();
            StringTokenizer tok = new StringTokenizer(prop," ,");
            while (tok.hasMoreElements())
            {
                String token = tok.nextToken();
                // "all" anywhere drops the names collected so far and makes the profile accept
                // every module.
                if (token.equals("all"))
                {
                    filterModules = null;
                    break;
                }
                else
                    filterModules.addElement(token);
            }
        }
        return filterModules;
    }
    //---------------------------------------------------------------------------
    private static String getOutputTarget(Properties properties,String profileName)
    {
        String prop = properties.getProperty(profileName + ".output.target");
        // A missing or blank value gives "stdout". Profile.init opens "stdout" and "stderr" as the
        // process streams and treats anything else as a file path.
        return (prop == null || prop.trim().length() == 0) ? "stdout" : prop.trim();
    }

    //---------------------------------------------------------------------------
    private static int getOutputFilesize(Properties properties,String profileName)
    {
        // Size limit per trace file in KB; the file-management methods multiply it by 1000, and 0
        // turns size management off.
        String name = profileName + ".output.filesize";
        String prop = properties.getProperty(name);
        if (prop != null)
            prop = prop.trim();
        String LocProp = "";
        int filesize;
        if (prop == null)
        {
           filesize = 0;
        }
        else if (prop.length()==0)
        {
            filesize = 0;
            verboseMsg("getOutputFilesize: property " + name + ": no value");
        }
        else
        {

            try
            {
                // use only the leading digits
                int length = prop.length();
                // Keeps only the leading digits, e.g. "100KB" reads as 100 and "1,5" as 1. A value
                // that starts with a non-digit leaves an empty string, parseInt rejects it, and
                // the result is 0; a digit run too long for an int also gives 0.
                for (int i=0; i<length; i++)
                {
                    char ch = prop.charAt(i);
                    if(ch >= '0' && ch <= '9')
                    {
                        LocProp += ch;
                    }
                    else
                        break;
                }

                filesize = Integer.parseInt(LocProp);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                 filesize = 0;
                 verboseMsg("getOutputFilesize: NumberFormatException " + name + " " + nfe.getMessage() + "\n");
            }
            catch(Exception e)
            {
                 filesize = 0;
                 verboseMsg("getOutputFilesize: Exception " + name + " " + e.getMessage() + "\n");
            }
        }
        return filesize;
    }

    //---------------------------------------------------------------------------
    private static int getOutputFilesNumber(Properties properties,String profileName)
    {
        // Parsed the same way as the file size. The result is the number of files kept per target,
        // later clamped to 2 to 5, so 0 for a missing key means the current file plus one backup.
        String name = profileName + ".output.filesnumber";
        String prop = properties.getProperty(name);
        if (prop != null)
            prop = prop.trim();
        String LocProp = "";
        int filesnumber;
        if (prop == null)
        {
           filesnumber = 0;
        }
        else if (prop.length()==0)
        {
            filesnumber = 0;
            verboseMsg("getOutputFilesNumber: property " + name + ": no value");
        }
        else
        {

            try
            {
                // use only the leading digits
                int length = prop.length();
                for (int i=0; i<length; i++)
                {
                    char ch = prop.charAt(i);
                    if(ch >= '0' && ch <= '9')
                    {
                        LocProp += ch;
                    }
                    else
                        break;
                }


                filesnumber = Integer.parseInt(LocProp);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                 filesnumber = 0;
                 verboseMsg("getOutputFilesNumber: NumberFormatException " + name + " " + nfe.getMessage() + "\n");
            }
            catch(Exception e)
            {
                 filesnumber = 0;
                 verboseMsg("getOutputFilesNumber: Exception " + name + " " + e.getMessage() + "\n");
            }
        }
        return filesnumber;
    }

    //---------------------------------------------------------------------------
    private static Vector getOutputFields(Properties properties,String profileName)
    {
        String name = profileName + ".output.fields";
        String prop = properties.getProperty(name);
        if (prop != null)
            prop = prop.trim();
        Vector outputFields;
        if (prop == null)
        {
            outputFields = null;
        }
        else if (prop.length()==0)
        {
            outputFields = null;
            verboseMsg("getOutputFields: property " + name + ": no value");
        }
        else
        {
            outputFields = new Vector();
            StringTokenizer tok = new StringTokenizer(prop," ,");
            while (tok.hasMoreElements())
            {
                String token = tok.nextToken();
                String fieldName;
                int fieldWidth;
                // Each token is a field name, optionally followed by ":" and a width, e.g.
                // "time,module:12,message" gives TIME width 0, MODULE width 12 and MESSAGE width
                // 0.
                int i = token.indexOf(':');
                if (i == -1)
                {
                    fieldName = token;
                    fieldWidth = 0;
                }
                else
                {
                    fieldName = token.substring(0,i);
                    try
                    {
                        fieldWidth = Integer.parseInt(token.substring(i + 1));
                    }
                    catch (NumberFormatException nfe)
                    {
                        fieldWidth = -1;
                    }
                    // A width that is not a number or is negative is reported and replaced by 0,
                    // meaning no padding.
                    if (fieldWidth < 0)
                    {
                        fieldWidth = 0;
                        verboseMsg("getOutputFields: property " + name + ": illegal width " + token);
                    }
                }
                // "all" drops any fields already collected and selects the default set below.
                if (fieldName.equals("all"))
                {
                    outputFields = null;
                    break;
                }
                else if (fieldName.equals("time"))
                    outputFields.addElement(new OutputField(TIME,fieldWidth));
                else if (fieldName.equals("scope"))
                    outputFields.addElement(new OutputField(SCOPE,fieldWidth));
                else if (fieldName.equals("category"))
                    outputFields.addElement(new OutputField(CATEGORY,fieldWidth));
                else if (fieldName.equals("module"))
                    outputFields.addElement(new OutputField(MODULE,fieldWidth));
                else if (fieldName.equals("thread"))
                    outputFields.addElement(new OutputField(THREAD,fieldWidth));
                else if (fieldName.equals("message"))
                    outputFields.addElement(new OutputField(MESSAGE,fieldWidth));
                else
                    verboseMsg("getOutputFields: property " + name + ": illegal value " + token);
            }
        }
        // Used when the key is missing, empty or "all", or names no known field: all six fields in
        // the order time, scope, category, module, thread, message.
        if (outputFields == null || outputFields.isEmpty())
        {
            outputFields = new Vector();
            outputFields.addElement(new OutputField(TIME,0));
            outputFields.addElement(new OutputField(SCOPE,0));
            outputFields.addElement(new OutputField(CATEGORY,0));
            outputFields.addElement(new OutputField(MODULE,0));
            outputFields.addElement(new OutputField(THREAD,0));
            outputFields.addElement(new OutputField(MESSAGE,0));
        }
        return outputFields;
    }
    //---------------------------------------------------------------------------
    private static String getOutputSeparator(Properties properties,String profileName)
    {
        String name = profileName + ".output.separator";
        String prop = properties.getProperty(name);
        String outputSeparator;
        if (prop == null)
        {
            // A missing or empty value gives " : ".
            outputSeparator = " : ";
        }
        else if (prop.length()==0)
        {
            outputSeparator = " : ";
            verboseMsg("getOutputSeparator: property " + name + ": no value");
        }
        else
        {
            // Trimmed after the empty check, so a value of only blanks gives an empty separator.
            // One pair of surrounding double quotes is then removed, which is the only way to keep
            // outer blanks: "\" | \"" gives " | ". A lone quote stays, since removal needs at
            // least two characters.
            prop = prop.trim();
            if (prop.startsWith("\"") && prop.endsWith("\"") && prop.length() >= 2)
                prop = prop.substring(1,prop.length()-1);
            outputSeparator = prop;
        }
        return outputSeparator;
    }
    //---------------------------------------------------------------------------
    private static boolean getOutputAppend(Properties properties,String profileName)
    {
        String name = profileName + ".output.append";
        String prop = properties.getProperty(name);
        // Trimmed and compared case-sensitively. "false" or "no" make Profile.init truncate the
        // file when it opens it; missing, empty, "true", "yes" and unknown values append.
        if (prop != null)
            prop = prop.trim();
        boolean outputAppend;
        if (prop == null)
        {
            outputAppend = true;
        }
        else if (prop.length()==0)
        {
            outputAppend = true;
            verboseMsg("getOutputAppend: property " + name + ": no value");
        }
        else if (prop.equals("false") || prop.equals("no"))
            outputAppend = false;
        else if (prop.equals("true") || prop.equals("yes"))
            outputAppend = true;
        else
        {
            outputAppend = true;
            verboseMsg("getOutputAppend: property " + name + ": illegal value " + prop);
        }
        return outputAppend;
    }


    //---------------------------------------------------------------------------
    private static String scope2string(int scope)
    {
        // Only a single known scope value has a name; combined or other values print "???", e.g. 3
        // gives "???".
        switch (scope)
        {
            case USER:
                return "USR";
            case INTERNAL:
                return "INT";
            default:
                return "???";
        }
    }
    //---------------------------------------------------------------------------
    private static String category2string(int category)
    {
        // Codes for single categories. DATABASE (32) has no case here and, like combined bits,
        // prints "??".
        switch (category)
        {
            case METHOD:
                return "ME";
            case EVENT:
                return "EV";
            case EXCEPTION:
                return "EX";
            case STATUS:
                return "ST";
            case INSTANCE:
                return "IN";
            case SPECIAL:
                return "SP";
          default:
                return "??";
        }
    }
    //---------------------------------------------------------------------------
    private static String outputFieldType2string(OutputField outputField)
    {
        // Names for the FIELDS list in the header that Profile.init writes.
        switch (outputField.type)
        {
            case TIME:
                return "TIME";
            case SCOPE:
                return "SCOPE";
            case CATEGORY:
                return "CATEGORY";
            case MODULE:
                return "MODULE";
            case THREAD:
                return "THREAD";
            case MESSAGE:
                return "MESSAGE";
            default:
                return "???";
        }
    }


    //---------------------------------------------------------------------------
    private static String getThreadName()
    {
         return Thread.currentThread().getName();
    }
    //---------------------------------------------------------------------------
    private static String getTime()
    {
        // The first call fixes the start, so the first relative time is 0 and later times count
        // from the first line that used relative time.
        if (startTime == 0)
            startTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis() - startTime;
        // The mask "&&&.&&&" with 3 decimals turns milliseconds into seconds, e.g. 12345 gives
        // "012.345". From 1000 seconds on, the number grows to the left, e.g. 1234567 gives
        // "1234.567".
        return formatString("&&&.&&&",currentTime,3);
    }
    //---------------------------------------------------------------------------
    /** Format a long integer value with decimal point.
        nk decimal places. Mask can contain:
        %		digit or '*'
        #		digit or blank
        &		digit or '0'
    */
    public synchronized static String formatString(String mask,long val,int nk)
    {
        // Works in the shared static formatBuffer, hence synchronized on the class. The mask is
        // copied so that its decimal point lands at position 20. Integer digits of val fill it
        // from position 19 leftward, and fraction digits from 21 rightward; the last nk digits of
        // val form the fraction. Characters other than %, # and & stay as written, which is how
        // "," groups thousands in "##&,&&&.&&&".
        int startOffset = formatBuffer.length / 2;
        String stringVal = Long.toString(val);
        int len = stringVal.length();
        int decimalPoint = mask.indexOf('.');
        // Without a '.', the whole mask is the integer part, and the last nk digits are still left
        // out, e.g. "&&&" with 12345 and nk 3 gives "012".
        if (decimalPoint < 0) decimalPoint = mask.length();
        mask.getChars(0,mask.length(),formatBuffer,startOffset - decimalPoint);
        int startInFormatBuffer = startOffset - decimalPoint;
        int endInFormatBuffer = startInFormatBuffer + mask.length();
        int j = startOffset - 1;
        // k points at the last integer digit; for val 12345 and nk 3, k=1, the digit '2'.
        int k = len - nk - 1;
        while (k >= 0 || j >= startInFormatBuffer)
        {
            // Digits left over after the mask is used up extend the result to the left of the
            // mask; the integer part must still fit in the 20 positions before the centre.
            if (j < startInFormatBuffer)
            {
                formatBuffer[j--] = stringVal.charAt(k--);
                startInFormatBuffer--;
            }
            else
            {
                // Once the digits run out, '%' becomes '*', '#' a blank and '&' a '0', e.g. 5000
                // with "##&,&&&.&&&" and nk 3 gives "  0,005.000".
                if (formatBuffer[j] == '%')
                    formatBuffer[j--] = k >= 0 ? stringVal.charAt(k--) : '*';
                else if (formatBuffer[j] == '#')
                    formatBuffer[j--] = k >= 0 ? stringVal.charAt(k--) : ' ';
                else if (formatBuffer[j] == '&')
                    formatBuffer[j--] = k >= 0 ? stringVal.charAt(k--) : '0';
                else
                    j--;
            }
        }
        j = startOffset + 1;
        // k starts at the first fraction digit and is negative when val has fewer than nk digits,
        // e.g. val 5 with nk 3 gives k=-2.
        k = len - nk;
        while (j < endInFormatBuffer)
        {
            // While k is negative, any placeholder becomes '0', so val 5 with "&&&.&&&" and nk 3
            // gives "000.005".
            if (k < 0 && "%#&".indexOf(formatBuffer[j]) >= 0)
            {
                // leading zero of the fraction
                formatBuffer[j++] = '0';
                k++;
            }
            else if (formatBuffer[j] == '%')
                formatBuffer[j++] = (k < len && k >= 0) ? stringVal.charAt(k++) : '*';
            else if (formatBuffer[j] == '#')
                formatBuffer[j++] = (k < len && k >= 0) ? stringVal.charAt(k++) : ' ';
            else if (formatBuffer[j] == '&')
                formatBuffer[j++] = (k < len && k >= 0) ? stringVal.charAt(k++) : '0';
            else
                j++;
        }
        // startInFormatBuffer has moved one step left for each overflow digit, so the returned
        // text includes them.
        return new String(formatBuffer,startInFormatBuffer,endInFormatBuffer-startInFormatBuffer);
    }
    //---------------------------------------------------------------------------
    private static String setLength(String text,int width)
    {
        // Pads with blanks up to width, or cuts to width-1 characters plus "~". Examples:
        // "DC-Scanner" at width 6 gives "DC-Sc~", and "MSR" at width 5 gives "MSR  ". Callers pass
        // only widths of 1 or more.
        int textlen = text.length();
        if (textlen < width)
        {
            int spacelen = width - textlen;
            // The shared blank string doubles until it is long enough and keeps that length for
            // later calls.
            while (spacelen > blanks.length())
                blanks = blanks + blanks;
            return text + blanks.substring(0,spacelen);
        }
        else if (textlen > width)
            return text.substring(0,width-1)+"~";
        else
            return text;
    }
    //---------------------------------------------------------------------------
    private static void verboseMsg(String text)
    {
        // Diagnostics about the trace code itself go to stdout, and only while debug is on.
        if (debug)
            System.out.println("WNJavaPOS-Trace: " + text);
    }



    //---------------------------------------------------------------------------
    /** delivers System Info as a String */
    public static String getSystemInfo()
    {
        // print info
        StringBuffer  sb = new StringBuffer();
        // Collects JVM, class path, native library path, OS, user and memory data, plus all
        // environment variables, as text with one entry per line. A SecurityException ends the
        // collection, and the text gathered so far is returned.
        try
        {
            sb.append("\nJavaVM vendor  :" + System.getProperty("java.vm.vendor", "unknown"));
            sb.append("\nJavaVM version :" + System.getProperty("java.vm.version", "unknown"));
            sb.append("\nJavaVM info    :" + System.getProperty("java.vm.info", "unknown"));
            sb.append("\nJava   version :" + System.getProperty("java.version", "unknown"));
            String  clPath = System.getProperty("java.class.path", "unknown");
            // Splitting at File.pathSeparator puts each class-path entry on its own indented line
            // on any platform.
            StringTokenizer st = new StringTokenizer(clPath, File.pathSeparator);
            sb.append("\n");
            sb.append("\nJava CLASS path:");
            while (st.hasMoreTokens())
                sb.append("\n      " + st.nextToken());
            sb.append("\n");
            String  nPath = System.getProperty("java.library.path", "unknown");
            st = new StringTokenizer(nPath, File.pathSeparator);
            sb.append("\nJava native lib path :");
            while (st.hasMoreTokens())
                sb.append("\n      " + st.nextToken());
            sb.append("\n");
            sb.append("\nOS              :" + System.getProperty("os.name", "unknown"));
            sb.append("\nOS version      :" + System.getProperty("os.version", "unknown"));
            sb.append("\nOS architecture :" + System.getProperty("os.arch", "unknown"));
            sb.append("\nUser name       :" + System.getProperty("user.name", "unknown"));
            sb.append("\nUser language   :" + System.getProperty("user.language", "unknown"));
            sb.append("\nUser region     :" + System.getProperty("user.region", "unknown"));
            sb.append("\nCurrent dir.    :" + System.getProperty("user.dir", "unknown"));
            long   lNumTotal = Runtime.getRuntime().totalMemory();
            // The memory figures are bytes; the mask with 3 decimals shows them as thousands, e.g.
            // 123456789 bytes prints "123,456.789 KB".
            sb.append("\nTotal memory     :" + Trace.formatString("##&,&&&.&&&", lNumTotal, 3) + " KB");
            long lNumFree = Runtime.getRuntime().freeMemory();
            sb.append("\nFree memory      :" + Trace.formatString("##&,&&&.&&&", lNumFree, 3) + " KB");
            sb.append("\nUsed memory      :" + Trace.formatString("##&,&&&.&&&", lNumTotal - lNumFree, 3) + " KB");
            // The collection is requested only after the figures were taken, so it does not change
            // the numbers printed.
            System.gc();

            sb.append("\n\n");
            sb.append("OS environment variables:\n");

            Map<String, String> env = System.getenv();
            for (String envName : env.keySet())
            {
                // %n inserts the platform line separator, whereas the rest of the report uses
                // "\n".
                sb.append(String.format("\t%s=%s%n",  envName, env.get(envName)));
            }
            sb.append("\n");
        }
        catch (SecurityException e) {}
        return sb.toString();
    }

   //---------------------------------------------------------------------------
   public synchronized static void TraceFilesManagement_P1(String outputTarget,long outputFilesize,long outputFilesNumber )
   {      // control / manage the filesize and number of trace files
           // Rotates an existing trace file before Profile.init opens it, so an almost full file
           // is not appended to. The size is given in KB and multiplied by 1000 here; it is raised
           // to at least minFileSize (5 KB), and the file count is clamped to 2 to maxFilesNumber
           // (5). Errors are printed to System.err and otherwise ignored.
           long locOutputFilesize = outputFilesize * 1000;
           long locOutputFilesNumber = outputFilesNumber ;
           long locLastOutputFileNumber = 0 ;


          // During a rotation by TraceFilesManagement_P3, the file was just renamed, so the
          // profile's reopen must not rotate it again.
          if (P3activFlag)
            return;
          // Size 0 means no limit, so nothing is rotated.
          if (locOutputFilesize == 0)
            return;
          if (locOutputFilesize < minFileSize * 1000)
              locOutputFilesize = minFileSize * 1000;

         // The values 0, 1 and 2 all mean two files: the current one plus a single backup.
         if (locOutputFilesNumber <= 2)
            locOutputFilesNumber =2 ;
         else if (locOutputFilesNumber > maxFilesNumber)
           locOutputFilesNumber = maxFilesNumber ;

         // Highest backup number; e.g. 4 files give backups _01 to _03.
         locLastOutputFileNumber = locOutputFilesNumber - 1 ;

         try
         {
              File fp1 = new File(outputTarget);
              String lastOutputFile = fp1.getAbsolutePath();
              long   FilePathLength = lastOutputFile.length() ;
              int index = lastOutputFile.length();

              // Rotates only when the file is within 3000 bytes of the limit. A missing file has
              // length 0 and is left alone, since the limit is at least 5000.
              if((fp1.length() + 3000) < locOutputFilesize)
              {
                 return;
              }
              // look for an extension within the last four characters
              if (FilePathLength > 3)
              {
                  // Looks for a '.' among the last four characters; if one is found, the name is
                  // split there so the backup keeps the extension, e.g. "/tmp/trace.log" splits
                  // into "/tmp/trace" and ".log". A longer extension, or none, leaves the whole
                  // path as the base.
                  for (int i1 =1; i1 < 5 ; i1++)
                  {
                      char ch = lastOutputFile.charAt(index - i1);
                      if (ch == '.')
                      {
                          index = index - i1;
                          break;
                      }
                  }
              }
              String subStrFirst = lastOutputFile.substring( 0 ,index);
              String subStrLast = lastOutputFile.substring(index,lastOutputFile.length());


              lastOutputFile = subStrFirst + oldExt ;

              // With two files, the current file becomes "<base>_old<ext>", e.g.
              // "/tmp/trace_old.log", replacing any earlier backup.
              if (locOutputFilesNumber == 2)
              {
                   if (FilePathLength > index)
                       lastOutputFile = lastOutputFile + subStrLast;
                   File fp2 = new File(lastOutputFile);
                   long flen = fp2.length();
                   if (flen > 0)
                   {
                         fp2.delete();
                   }

                   fp1.renameTo(fp2);
               }
               else
               {
                   String sFileNo = "" ;
                   String sOutputFileSave = "" ;
                   String sRenOutputFile = "" ;
                   int i1 = 0 ;

                   File fp2 = null;
                   File fp3 = null;

                   // Backup names take the form "<base>_old_0<n><ext>"; n stays a single digit
                   // because the count is at most 5.
                   lastOutputFile = lastOutputFile + "_0" ;
                   sOutputFileSave = lastOutputFile;
                   sFileNo = Integer.toString((int)locLastOutputFileNumber);
                   lastOutputFile = lastOutputFile + sFileNo;

                   if (FilePathLength > index)
                      lastOutputFile = lastOutputFile + subStrLast;

                   // Deletes the oldest backup, then moves each backup up by one, from the highest
                   // number down, so no name is overwritten. With 4 files, _03 is deleted, _02
                   // becomes _03, _01 becomes _02, and the current file becomes _01.
                   fp2 = new File(lastOutputFile);

                   // delete the oldest file, then shift the others up by one
                   fp2.delete();
                   for (i1 = (int)locLastOutputFileNumber -1 ; i1 > 0 ; i1--)
                   {
                        lastOutputFile = sOutputFileSave;
                        sRenOutputFile = sOutputFileSave;
                        sFileNo = Integer.toString(i1);
                        lastOutputFile = lastOutputFile + sFileNo;

                        if (FilePathLength > index)
                             lastOutputFile = lastOutputFile + subStrLast;
                        sFileNo = Integer.toString(i1 + 1);
                        sRenOutputFile = sRenOutputFile + sFileNo;
                        if (FilePathLength > index)
                          sRenOutputFile = sRenOutputFile + subStrLast;
                        fp2 = new File(lastOutputFile);
                        long flen = fp2.length();
                        // Empty or missing backups are deleted instead of renamed, so only files
                        // with content move up.
                        if (flen > 0)
                        {
                            fp3 = new File(sRenOutputFile);
                            fp2.renameTo(fp3);
                        }
                        else
                        {
                              fp2.delete();
                        }
                   }

                   lastOutputFile = sOutputFileSave;
                   lastOutputFile = lastOutputFile + "1";

                   if (FilePathLength > index)
                     lastOutputFile = lastOutputFile + subStrLast;
                   fp2 = new File(lastOutputFile);
                   long flen = fp2.length();
                   if (flen > 0)
                   {
                       fp2.delete();
                   }

                   fp1.renameTo(fp2);
               } // if (locOutputFilesNumber == 2)
         }
         catch(Exception e)
         {
             System.err.println(e.toString());
         }
   }// TraceFilesManagement_P1

    //---------------------------------------------------------------------------
    private synchronized void  TraceFilesManagement_P2(Profile p) throws Exception
    {
       // Runs from println when the registered count for the target is 0, i.e. before the first
       // line goes into a newly registered or just rotated file. It decides whether size
       // management applies and, if so, seeds the count with the file's current length plus 2000.
       // Example: an existing 10,000-byte file seeds the count at 12,000, which P3 then compares
       // with outputFilesize times 1000.
       long locEntryLen = getActFileLength(p.outputTarget);
       if (locEntryLen == 0)
       {
          // bTraceFiles is static and shared by all profiles. It is switched off here and switched
          // on again only for a file target with a size limit.
          bTraceFiles = false;
         if(p.outputTarget.equals("stdout") ||  p.outputTarget.equals("stderr") )
         {
             return;
         }
         // Store table statFileConflict and provide actual length entry
         if (p.outputFilesize == 0)
          return;
         bTraceFiles = true;

         // Raises a configured size below 5 KB to 5 KB in the profile itself, so P3 uses the
         // raised limit.
         if (p.outputFilesize < minFileSize)
         {
             p.outputFilesize = minFileSize;
         }

         //below: get locEntryLen = actual file length
         File fp1 = null;
         try{
             fp1 = new File(p.outputTarget); // get actual file length
             locEntryLen = fp1.length();
             // A nonzero seed also keeps P2 from running again until P3 resets the count after a
             // rotation.
             locEntryLen += 2000;
             if (bTraceFiles)
                    actFileLengthEntry(p.outputTarget,locEntryLen);
            }
          catch(Exception e)
          {
            // Any failure turns size management off and is passed on to println, which then stops
            // all tracing.
            bTraceFiles = false ;
            System.err.println(e.toString());
            throw e;    // pass on
          }
       } // begin of trace, first trace message
    }   // TraceFilesManagement_P2


 //---------------------------------------------------------------------------
    private void TraceFilesManagement_P3(Profile p)throws Exception
   {
        // control / manage the filesize and number of trace files
           long locOutputFilesNumber = 0;
           // Rotates the current file once the counted length passes the limit. The writer is
           // closed, the file renamed with the same naming as TraceFilesManagement_P1, a new file
           // started, and the profile reinitialized, which writes a fresh header. It runs after
           // each line inside println's syncWrite lock while size management is on.
           long locEntryLength = 0;
           long locLastOutputFileNumber = 0 ;
           boolean bRet = false ;

           if(!bTraceFiles)    // no files, return
             return;

          locOutputFilesNumber = p.outputFilesNumber;

          // The same clamping as in P1: 0 to 2 mean two files, and more than maxFilesNumber means
          // maxFilesNumber.
          if (locOutputFilesNumber <= 2)
              locOutputFilesNumber =2;
          else if (locOutputFilesNumber > maxFilesNumber)
              locOutputFilesNumber = maxFilesNumber;

          locLastOutputFileNumber = locOutputFilesNumber - 1 ;


         locEntryLength = getActFileLength(p.outputTarget);
         // Example: with outputFilesize 100, rotation happens once more than 100,000 has been
         // counted, including the seed from P2.
         if (locEntryLength > p.outputFilesize * 1000)     // filesize is given in KB
         {
              try
              {
                   // The writer is closed before renaming; each path below that ends without an
                   // exception opens a new writer.
                   p.fileWriter.flush();
                   p.fileWriter.close();


                   // copy old file to backup
                   File fp1 = new File(p.outputTarget);
                   String lastOutputFile = fp1.getAbsolutePath();
                   long   FilePathLength = lastOutputFile.length() ;
                   int index = lastOutputFile.length();

                   if (FilePathLength > 3)
                   {
                      for (int i1 =1; i1 < 5 ; i1++)
                      {
                          char ch = lastOutputFile.charAt(index - i1);
                          if (ch == '.')
                          {
                              index = index - i1;
                              break;
                           }
                      }
                   }

                   String subStrFirst = lastOutputFile.substring( 0 ,index);
                   String subStrLast = lastOutputFile.substring(index,lastOutputFile.length());

                   lastOutputFile = subStrFirst + oldExt;

                   // With two files, the current file becomes "<base>_old<ext>".
                   if (locOutputFilesNumber == 2)
                   {
                        if (FilePathLength > index)
                            lastOutputFile = lastOutputFile + subStrLast;
                        File fp2 = new File(lastOutputFile);
                        long flen = fp2.length();
                        if (flen > 0)
                        {
                                  fp2.delete();
                        }

                        // If the rename fails, size management is switched off and the old file is
                        // reopened in append mode, so tracing goes on into the same, growing file.
                        bRet = fp1.renameTo(fp2);
                        if (!bRet)
                        {
                            bTraceFiles = false ;
                            p.fileWriter = new FileWriter(p.outputTarget,true);
                             // on error continue with old trace file
                            return;
                        }
                   }
                   else
                   {
                        String sFileNo = "" ;
                        String sOutputFileSave = "" ;
                        String sRenOutputFile = "" ;
                        int i1 = 0 ;
                        File fp2 = null;
                        File fp3 = null;

                        lastOutputFile = lastOutputFile + "_0";

                        sOutputFileSave = lastOutputFile;
                        sFileNo = Integer.toString((int)locLastOutputFileNumber);
                        lastOutputFile = lastOutputFile + sFileNo;

                        if (FilePathLength > index)
                          lastOutputFile = lastOutputFile + subStrLast;
                        fp2 = new File(lastOutputFile);
                        fp2.delete();
                        // Shifts the backups as P1 does: the oldest is deleted, each backup moves
                        // up by one from the highest number down, and then the current file
                        // becomes _01.
                        for (i1 = (int)locLastOutputFileNumber -1 ; i1 > 0 ; i1--)
                        {
                              lastOutputFile = sOutputFileSave;
                              sRenOutputFile = sOutputFileSave;
                              sFileNo = Integer.toString(i1);
                              lastOutputFile = lastOutputFile + sFileNo;

                              if (FilePathLength > index)
                                 lastOutputFile = lastOutputFile + subStrLast;
                              sFileNo = Integer.toString(i1 + 1);
                              sRenOutputFile = sRenOutputFile + sFileNo;
                              if (FilePathLength > index)
                                  sRenOutputFile = sRenOutputFile + subStrLast;
                              fp2 = new File(lastOutputFile);
                              long flen = fp2.length();
                              if (flen > 0)
                              {
                                  fp3 = new File(sRenOutputFile);
                                  fp2.renameTo(fp3);
                              }
                              else
                              {
                                 fp2.delete();
                              }
                        } // for

                        lastOutputFile = sOutputFileSave;
                        lastOutputFile = lastOutputFile + "1";

                        if (FilePathLength > index)
                            lastOutputFile = lastOutputFile + subStrLast;
                        fp2 = new File(lastOutputFile);
                        long flen = fp2.length();
                        if (flen > 0)
                        {
                           fp2.delete();
                        }

                        bRet = fp1.renameTo(fp2);
                        if (!bRet)
                        {
                            bTraceFiles = false ;
                        }
                   }

               // A failed final rename in the multi-file branch ends the same way: the old file is
               // reopened for appending and rotation stops.
               if (!bTraceFiles)       // copy error
               {
                  p.fileWriter = new FileWriter(p.outputTarget,true);
               }

               if (!bTraceFiles)
                   return;


               fp1 = new File(p.outputTarget);
               // Creates the target anew as an empty file, since its old content was renamed away.
               p.fileWriter = new FileWriter(fp1);


               // Keeps P1 from rotating the fresh file while p.init reopens it.
               P3activFlag = true;


              // Forcing init to run again writes the start header and system info into the new
              // file. Clearing this file's table entry lets init register the same name again
              // instead of moving to a "+1" name.
              p.initialized = false ;
              // free only this file's entry, the other profiles' files stay registered
              for (int i1 = 0 ; i1 < statFileConflictField.length ; i1++)
                  if (statFileConflictField[i1].equals(p.outputTarget))
                      statFileConflictField[i1] = "";
              // After a successful reopen, the count is reset to 0, so the next println seeds it
              // through P2 from the new file's length.
              if(p.init())
              {
                  P3activFlag = false ;
                  deleteActFileLength(p.outputTarget);
              }

         }   // try
         catch(Exception e)
         {
             // On failure, the count and the flag are reset and the exception goes to println,
             // which then stops all tracing.
             deleteActFileLength(p.outputTarget);
             P3activFlag = false ;
             System.err.println(e.toString());
             throw e;    // pass on
         }

       } // if EntryLength > OutputFilesize


   }// TraceFilesManagement_P3


   //---------------------------------------------------------------------------
    /** Registers the file name in the trace file table; if it is already in use,
     * a unique name is computed and returned in FileName[0].
     * @param FileName one-element array holding the file name
     * @return true if a new name was set */
    private synchronized static boolean fileConflictHandle(String[] FileName)
    {
       // Registers each file target in its own slot of the 20-entry table. A free name is stored
       // and false is returned. A taken name leads to tries of "<base>+1<ext>", "+2" and "+3"; the
       // first free one is stored, written to FileName[0], and true is returned, e.g. a second
       // profile writing "trace.log" moves to "trace+1.log". When all four names are taken, or no
       // slot is free, nothing is stored and false is returned, so the caller keeps the original
       // name.
       int i1 , i ;
       boolean bRet = false;
       int res = 0 ;
       boolean bNameChange = false;

       String locFileName = FileName[0];
       int FilePathLength = FileName[0].length();

       int index = FileName[0].length();

       int uniqueNo = 0 ;
       int Repeat = 0;
       int fieldLen = statFileConflictField.length;

       bNameChange = false;

       // Four passes: the original name, then up to three numbered names.
       while (Repeat++ <= 3 )
       {
         res = 0;

         // Names compare as exact strings. Slots must hold empty strings rather than null, as
         // Profile.init ensures, since an empty string marks a free slot.
         for(i1 =0 ; i1 < fieldLen; i1++ )
         {
           i = statFileConflictField[i1].compareTo(locFileName);
           if(i == 0) // found, local FileName is already in use
           {
               res = 1;
               break;
           }
         }

         if (res == 0)           // OK no name conflict
         {
             for(i1 =0 ; i1 < fieldLen; i1++)
             {    // test for free field in statFileConflictField
                  i = statFileConflictField[i1].compareTo("");
                  if(i == 0)
                  {
                     statFileConflictField[i1] = locFileName;
                     // bRet is true only when a numbered name was stored, which tells the caller
                     // to adopt FileName[0].
                     if(!bNameChange)   // if new name set then always bNameChange = true
                        bRet = false;
                     else
                     {
                        FileName[0] = locFileName;
                        bRet = true;
                     }
                     return bRet ;
                  }
             }

             // With a full table, the file stays unregistered; getActFileLength returns -1 for it,
             // so its size is not managed.
             bRet = false;  // No space in statFileConflictField
             break;

         } // if (res == 0)

         // a new name must be computed from the original name
         if (bNameChange )
         {
            // Each numbered name is built from the original name, not from the previous try, so
            // the result is "+2" rather than "+1+2".
            locFileName = FileName[0];
            bNameChange = false;
         }



         if (FilePathLength > 3)
         {
              for (i1 =1; i1 < 5 ; i1++)
              {
                  char ch = locFileName.charAt(index - i1);
                  if (ch == '.')
                  {
                      index = index - i1;
                      break;
                  }
              }
          }
          String subStrFirst = locFileName.substring( 0 ,index);
          String subStrLast = locFileName.substring(index,locFileName.length());

          //  make unique name by  uniqueNo ++
          uniqueNo++;
          // E.g. "/tmp/trace.log" with uniqueNo 2 becomes "/tmp/trace+2.log".
          locFileName = subStrFirst +   "+";
          locFileName = locFileName + uniqueNo;
          if (FilePathLength > index)
             locFileName = locFileName + subStrLast;

          bNameChange = true;
      } // while (Repeat++ <= 3 )
      return bRet ;
    }   // fileConflictHandle



    //---------------------------------------------------------------------------
  /** Store  actual length
   * @param fileName
   * @param EntryLength  amount to add to file length
   * @return new length, 0 if fileName is not registered */
  private synchronized static long actFileLengthEntry(String fileName , long EntryLength)
  {
     // Adds to the count of a registered name and returns the new total, or 0 if the name is not
     // in the table. It is synchronized on the class, like the other table methods, so updates
     // from different profiles do not interleave.
     for(int i =0;i<statFileConflictField.length;i++)
     {
         if (statFileConflictField[i].compareTo(fileName) == 0)
         {
             statFileConflictLength[i] += EntryLength;
             return statFileConflictLength[i];
         }
     }
    return 0;
  }
    //---------------------------------------------------------------------------
  /** determine actual file length
   * @param fileName
   * @return actual total size of data written, -1 if fileName is not registered */
  private synchronized static long getActFileLength(String fileName)
  {
    // Returns -1 for names not in the table, so callers can tell an unmanaged target apart from a
    // registered count of 0.
    for(int i =0;i<statFileConflictField.length;i++)
     {
         if (statFileConflictField[i].compareTo(fileName) == 0)
         {
             return statFileConflictLength[i];
         }
     }
    return -1L;
  }

  //---------------------------------------------------------------------------
  /** reset the length stored for fileName
   * @param fileName
   * @return true if fileName is registered */
  private synchronized static boolean deleteActFileLength(String fileName)
  {
    // Sets the count to 0 but keeps the name registered, so the next println seeds it again
    // through P2.
    for(int i =0;i<statFileConflictField.length;i++)
     {
         if (statFileConflictField[i].compareTo(fileName) == 0)
         {
              statFileConflictLength[i] = 0;
              return true;
         }
     }
    return false;
  }



    //---------------------------------------------------------------------------
    static class Profile
    {
        /**
         * Holds one profile's settings and its open writer; every Trace bound to the profile
         * shares it. Profile.init may replace outputTarget with a unique name, and P2 may raise
         * outputFilesize.
         */
        String name;
        int filterScope;
        int filterCategories;
        Vector filterModules;
        String outputTarget;
        int outputFilesize;
        int outputFilesNumber;
        Vector outputFields;
        String outputSeparator;
        boolean dateAbsolute;
        boolean outputAppend;
        /**
         * P3 clears initialized to force a reopen. initFailed is sticky and makes every later init
         * return false.
         */
        boolean initialized;
        boolean initFailed;
        /**
         * Shared by all Trace instances bound to this profile; println writes to it only under
         * syncWrite.
         */
        FileWriter fileWriter;

        Profile(String name,int filterScope,int filterCategories,Vector filterModules,
                String outputTarget,int outputFilesize,int outputFilesNumber, Vector outputFields,String outputSeparator,boolean outputAppend)
        {
            // The shorter constructor sets absolute timestamps.
            this(name,true,filterScope,filterCategories,filterModules,
                 outputTarget,outputFilesize,outputFilesNumber,outputFields,outputSeparator,outputAppend);
        }
        Profile(String name,boolean dateAbsolute,int filterScope,int filterCategories,Vector filterModules,
                String outputTarget,int outputFilesize,int outputFilesNumber, Vector outputFields,String outputSeparator,boolean outputAppend)
        {
            verboseMsg("new profile(name="+name+
                ", dateAbsolute="+dateAbsolute+
                ", filterScope="+filterScope+
                ", filterCat="+filterCategories+
                ", filterModules="+filterModules+
                ", outputTarget="+outputTarget+
                ", outputFields="+outputFields+")");
            this.name               = name;
            this.filterScope        = filterScope;
            this.filterCategories   = filterCategories;
            this.filterModules      = filterModules;
            this.outputTarget       = outputTarget;
            this.outputFilesize     = outputFilesize;
            this.outputFilesNumber  = outputFilesNumber;
            this.outputFields       = outputFields;
            this.outputSeparator    = outputSeparator;
            this.outputAppend       = outputAppend;
            this.dateAbsolute       = dateAbsolute;

            initialized             = false;
            initFailed              = false;
            fileWriter              = null;
        }
        //---------------------------------------------------------------------------
        synchronized boolean init()
        {
            // Opens the profile's output once and writes a header. A failure is remembered in
            // initFailed, so a target that cannot be opened is not tried again.
            if (initFailed)
                return false;
            if (initialized == false)
            {
                // The first profile to open anywhere fills the shared file table with empty names
                // and zero counts, which fileConflictHandle and the length methods rely on.
                if(Trace.statFileConflictInit == 0)     // initialization
                   {
                        Trace.statFileConflictInit++;
                        for (int i1 = 0 ; i1 < statFileConflictField.length ; i1++)
                            statFileConflictField[i1]= "";

                        for (int i1 = 0 ; i1 < statFileConflictLength.length ; i1++)
                            statFileConflictLength [i1]= 0;
                   }
                try
                {
                    // stdout and stderr wrap the process descriptors and are not registered in the
                    // file table, so their size is not managed.
                    if (outputTarget.equals("stdout"))
                        fileWriter = new FileWriter(FileDescriptor.out);
                    else if (outputTarget.equals("stderr"))
                        fileWriter = new FileWriter(FileDescriptor.err);
                    else
                    {
                        // fileConflictHandle: returns a new name if bRet = true;
                        // if no unique name could be found bRet = false, returns no new name
                        String [] FileNames = new String[1];
                        FileNames[0] = outputTarget;

                        // A target already used by another profile moves to a numbered name. The
                        // field is updated, so later table lookups in println use the registered
                        // name.
                        boolean bRet = fileConflictHandle(FileNames);
                        if(bRet)
                             outputTarget = FileNames[0];

                        // Rotates the existing file first if it is near its limit, so appending
                        // starts in a file with room.
                        TraceFilesManagement_P1(outputTarget,outputFilesize,outputFilesNumber);
                        // With outputAppend false, the file is truncated here.
                        fileWriter = new FileWriter(outputTarget,outputAppend);
                     }
                    // The header holds the start time in the default locale format, the names of
                    // the configured fields and the system info. It is flushed at once, so P2's
                    // later length reading includes it.
                    String stamp = DateFormat.getDateTimeInstance().format(new Date());
                    fileWriter.write("\n\nTRACE STARTED AT "+stamp+"\n\nFIELDS: ");
                    Enumeration e_num = outputFields.elements();
                    while (e_num.hasMoreElements())
                        fileWriter.write(outputFieldType2string((OutputField) e_num.nextElement())+" ");
                    // print some useful info
                    fileWriter.write("\nSYSTEM-INFO:\n" + getSystemInfo() + "\n");
                    fileWriter.write("\n\n");
                    fileWriter.flush();

                    // Set only after the header was written; an exception before this leaves
                    // initialized false and initFailed true.
                    initialized = true;
                }
                catch (Exception e)
                {
                    initFailed = true;
                    verboseMsg("profile.init: init of profile " + name+ "failed: " + e.getMessage());
                    return false;
                }
            }
            return true;
        }
        //---------------------------------------------------------------------------
        public final String toString()
        {
            // The masks print in hexadecimal, so ALL shows as "ffffffff".
            return "{" + name + "|" + Integer.toHexString(filterScope) + "|" + Integer.toHexString(filterCategories) + "|" + filterModules + "|" + outputTarget + "|" + outputFields + "|" + outputSeparator + "|" + outputAppend + "}";
        }
    }


    //---------------------------------------------------------------------------
    static class OutputField
    {   
        /**
         * type is one of TIME to MESSAGE. Width 0 means no padding or cutting; greater widths go
         * through setLength.
         */
        int type;
        int width;
        OutputField(int type,int width)
        {
            this.type = type;
            this.width = width;


        }
        //---------------------------------------------------------------------------
        public final String toString()
        {
            return "{" + type + "|" + width + "}";
        }
    }


    /** Development test.
        Usage: java com.wn.retail.jpos113base.trace.Trace format <mask> <val> <nk>
        formats val with mask and nk decimal places.
    */
    public static void main (String argv[])
    {
        // Development check for formatString, e.g. "format &&&.&&& 12345 3" prints '012.345'. Any
        // other arguments print the usage and exit with status 1.
        if (argv.length < 4 || !argv[0].equals("format"))
        {
            // The private constructor is used only to get the class name and does not load the
            // configuration.
            Trace t = new Trace();
            System.out.println("ERROR calling main");
            System.out.println("  call java " + t.getClass().getName() + " format <mask> <value> <nk>");
            System.exit(1);
        }
        String mask = argv[1];
        System.out.println("argv[1] ='" + argv[1] + "', argv[2] ='" + argv[2] + "', argv[3] ='" + argv[3]);
        try
        {
            // Values that are not numbers print a message instead of a stack trace.
            long val = Long.valueOf(argv[2]).longValue();
            int nk = Integer.valueOf(argv[3]).intValue();
            System.out.println("format: mask=" + mask + ", val =" + val + ", nk=" + nk);
            String S = formatString(mask,val,nk);
            System.out.println("formatString returns: '" + S + "'");
        }
        catch (NumberFormatException ne)
        {
            System.out.println("NumberFormatException...");
        }
    }
}
