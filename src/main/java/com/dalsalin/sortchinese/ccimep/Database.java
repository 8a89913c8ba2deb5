/*
 * Looks up input-method candidates (characters, phrases and related characters) for a typed code
 * by scanning sorted, tab-separated data files shipped as assets. setContext must run first: it
 * stores the Context once and fills a 16×26 table of byte offsets from indices.bin, one row per
 * data table and one column per first letter A–Z. reloadPreferences then copies the user's
 * settings into fields that pick file names, index rows and flags. Each get*Candidates or getAData
 * call opens its own stream, usually skips to the offset for the code's first letter, and reads
 * lines in order. It collects lines that start with the code until the sorted block ends or a cap
 * is reached.
 */
package com.dalsalin.sortchinese.ccimep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * One shared object holds the Context, the preference values and the offset table used by every
 * lookup. loadLargeDatabase dereferences mContext, so setContext must be called before any lookup.
 */
public class Database
{
/**
 * mContext starts null so that the first setContext call is the one that takes effect.
 */
public Database()
{
    mContext = null;
}

    private Context mContext;
    /**
     * Chooses where loadLargeDatabase reads files that are not assets: 0 is the app files dir and
     * 1 is /sdcard/ccimep. reloadPreferences resets it to 0.
     */
    private int mDataLoc;

// prefs from the preferences screen
    String mDatafile;
    /**
     * "" when the tradchinese preference is true, "s" otherwise. It is prefixed to data file names
     * and chooses the S rows of the index, so a simplified lookup of "fdatau" opens "sfdatau".
     */
    String mSimpPad;
    boolean mAutoPhrase;
    boolean mFreq;
    boolean mFreqPhrase;
    boolean mHongKong;
    /**
     * Parsed from a string preference, so a non-numeric stored value makes reloadPreferences throw
     * NumberFormatException.
     */
    int mKBType;
    int mCandTextSize;

    public boolean isAutoPhrase() { return mAutoPhrase; }
    public boolean isFreq() { return mFreq; }
    public boolean isFreqPhrase() { return mFreqPhrase; }
    public boolean isHongKong() { return mHongKong; }
    public int getHCodeKeyboardType() { System.out.println("ASSERT: mKBType="+mKBType); return mKBType; }

    /**
     * Does nothing until setContext has stored a Context. After reading settings it deletes any
     * w/x/y data files left in the app files dir or /sdcard/ccimep.
     */
    public void reloadPreferences()
    {
        if (mContext != null)   // ASSERT
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            String basepath = mContext.getFilesDir().getAbsolutePath();

            mDatafile = sp.getString("datafile", "datau");
            // The checkbox is inverted into a prefix: true (traditional) gives "", false gives
            // "s".
            mSimpPad = sp.getBoolean("tradchinese", true) ? "" : "s";
            mAutoPhrase = sp.getBoolean("autophrase", true);
            mFreq = sp.getBoolean("commonchar", true);
            mFreqPhrase = sp.getBoolean("commonphrase", true);
            mHongKong = sp.getBoolean("hongkong", false);
            // Both list preferences are stored as strings and parsed here, and a parse failure is
            // not caught.
            mKBType = Integer.parseInt(sp.getString("kbtype", "0"));
            mCandTextSize = Integer.parseInt(sp.getString("candtextsize", "20"));

            // Always resets to the app files dir on reload, whatever was used before.
            mDataLoc = 0; // 0 = app files dir, 1 = /sdcard/ccimep
            // Remove any locally stored copies of the datafiles
            String[] paths = {basepath, "/sdcard/ccimep"};  
            // Tries each directory with each prefix. The presence of wdatau is the only trigger,
            // so xdatau and ydatau are removed only when the matching wdatau exists. For example,
            // /sdcard/ccimep/swdatau present removes swdatau, sxdatau and sydatau there.
            for (final String path : paths)
            {
            for (final String prefix : new String[] {"","s"}) // For T/S
            {
            if (new File(path + "/" + prefix + "wdatau").exists())
            {
                // Delete the w, x and y datafiles
                Log.i (LOGTAG, "Removing data in " + path + "/" + prefix + "*datau");
                new File(path + "/" + prefix + "wdatau").delete();
                new File(path + "/" + prefix + "xdatau").delete();
                new File(path + "/" + prefix + "ydatau").delete();
            }
            }
            }
        // Logged only when a Context was available, since it sits inside the null check.
        Log.i (LOGTAG, "Preferences reloaded, data=" + mDatafile + ", simpPad=" + mSimpPad + ", ap=" + mAutoPhrase + ", f=" + mFreq);
        }
    }

    
    /**
     * Must equal the number of INDEX_ENUM constants, because each constant's ordinal selects one
     * row.
     */
    private final int INDEXCOUNT = 16;
    /**
     * indices[row][letter] holds a byte offset into a data file. The row is an INDEX_ENUM ordinal
     * and the column is letter minus 'A'. The array is null until setContext runs.
     */
    int [] [] indices;
    private final String LOGTAG = "CCIMEP-DB";

    public void setContext (Context context)
    {
        // Later calls are ignored, so the index file is read only once per Database object.
        if (mContext == null)   // ASSERT
        {
            mContext = context; // Only set once on global object
            Log.i (LOGTAG, "Reading indices from indices.bin...");

            // Read indices.bin into data structure
            indices = new int [INDEXCOUNT] [26];
            DataInputStream dis;
            AssetManager am = mContext.getResources().getAssets();

            try
            {
            dis = new DataInputStream (am.open ("indices.bin", AssetManager.ACCESS_STREAMING));
            // Reads 16 × 26 = 416 ints, 1664 bytes, row by row, matching the enum order.
            for (int c=0; c< INDEXCOUNT; c++)
            {
                for (int d=0; d<26; d++)
                    indices[c][d] = bswap_32 (dis.readInt());    
            }
            dis.close();
            Log.i (LOGTAG, "Index read complete");
            }
            catch (IOException ex)
            {
                // The failure is only logged, and mContext stays set, so a retry through
                // setContext will not happen.
                Log.e (LOGTAG, "indices.bin IOException...", ex);
            }
        }
    }

    /**
     * Reverses the four bytes of an int. For 0x11223344: >>>24 gives 0x11, <<24 gives 0x44000000,
     * (<<8)&0xFF0000 gives 0x330000 and (>>8)&0xFF00 gives 0x2200, ORed to 0x44332211. The
     * unsigned shift keeps the top byte from sign-extending.
     */
    public static final int bswap_32(int data) 
    {
        return (data >>> 24) | (data << 24) |
                ((data << 8) & 0x00FF0000) | ((data >> 8) & 0x0000FF00);
    }

    /**
     * The declaration order fixes the ordinals and therefore which row of indices.bin each table
     * reads, so constants must not be reordered or inserted.
     */
    private enum INDEX_ENUM 
    { INDEX_DATA, INDEX_RDATA, INDEX_HDATA, INDEX_HRDATA, INDEX_SDATA, INDEX_FDATA, INDEX_WDATA, INDEX_XDATA, INDEX_YDATA, INDEX_ZDATA,
        INDEX_SSDATA, INDEX_SFDATA, INDEX_SWDATA, INDEX_SXDATA, INDEX_SYDATA, INDEX_SZDATA }   

    /**
     * Skips dis forward by the table offset for ch and always returns false, so callers keep
     * reading from the stream they passed in.
     */
    private boolean seekToIndex (DataInputStream dis, int op, char ch, boolean wildcard, INDEX_ENUM idx) throws IOException
    {
        Log.i (LOGTAG, "seekToIndex(): Start with new offset");
        // Row is the enum ordinal and column is the letter offset, so 'A' reads column 0 for every
        // op. The column must land in 0..25, so ch has to be an uppercase letter. The offset is a
        // byte count from the start of the stream, so the stream must not have been read yet.
        int offset = indices [idx.ordinal()] [ch - 'A'];
        // The offset counts bytes. For the UTF-16LE files it must be even so the reader wrapped
        // around dis afterwards starts on a character boundary.
        dis.skip (offset);
        Log.i (LOGTAG, "seekToIndex() Seek to " + offset);
        return false;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its Database. A flag of 0
     * means unmarked; the lookups set 'F', 'R' or 'G'. mAux stays null unless setAux is called.
     */
    public class Candidate
    {
        private String mHCode;
        private String mData;
        private String mAux;
        private char mFlag;

        public Candidate (String hcode, String data)
        {
            setCandidate (hcode, data);
        }
        /**
         * Resets the flag to 0 but leaves mAux as it was.
         */
        public void setCandidate(String hcode, String data)
        {
            mHCode = hcode;
            mData = data;
            mFlag = 0;
        }
        public void setFlag(char flag) { mFlag = flag;}
        public void setAux(String aux) { mAux = aux;}
        public String getHCode() { return mHCode; }
        public String getData() { return mData; }
        public char getFlag() { return mFlag; }
        public String getAux() { return mAux; }
    }

    /**
     * Reads mSimpPad+"fdatau" as lines of code, tab, decimal code point, and returns up to 10
     * matches, each flagged 'F'. A code starting with "/" gives an empty list. hcode must be
     * non-empty with an uppercase first letter, or the substring and index column calculations
     * throw. Non-matching lines that share the first letter are skipped rather than ending the
     * scan: for "AB", lines "AA…" and "AC…" are passed over, and the scan stops at the first "B…".
     */
    public ArrayList<Candidate> getFCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        int c = 0;
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getFCandidates(): Start");
        InputStream is;
        DataInputStream dis;
        try
        {
            is = loadLargeDatabase (mSimpPad + "fdatau", 1);
            dis = new DataInputStream (is);            
                        
           String pri = hcode.substring(0,1);
           seekToIndex (dis, 0, hcode.charAt(0), false,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SFDATA : INDEX_ENUM.INDEX_FDATA);

            // DataInputStream.readLine turns each byte into one char, so this file is read as
            // single-byte text, unlike the UTF-16LE files read through a BufferedReader.
            for (String s = dis.readLine();
                s != null && c < 10 ;
                s = dis.readLine())
            {               
                if (s.startsWith (hcode))
                {
                    String sa[] = s.split("\t");                    
                    // Character.toChars gives one char for code points below 65536 and a surrogate
                    // pair of two chars from 65536 up. String.valueOf therefore may return a
                    // string of length 2.
                    char cjk[] = Character.toChars (Integer.parseInt (sa[1]));

                    Candidate cand = new Candidate (sa[0], String.valueOf(cjk));
                    al.add (cand);
                    cand.setFlag ('F');
                    c++;
                }
                else if (!s.startsWith(pri))
                    break; // We've gotten past where the data would be
            }

            dis.close();
            is.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "datau IOException", ex);
        }
        Log.i (LOGTAG, "getFCandidates(): returning " + al.size() + " results");
        }
    
        return al;
    }
    
    /**
     * Looks up related characters in the r-table matching mDatafile, returning up to 200 entries
     * with the third field as aux text. Codes starting with "/" return an empty list.
     */
    public ArrayList<Candidate> getRCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        int c = 0;
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getRCandidates(): Start");
        InputStream is;
        DataInputStream dis;
        try
        {
            // Create s/hrdatau filename
            is = loadLargeDatabase (mDatafile.startsWith("d") ? "rdatau" :
                mDatafile.substring(0, 1) + "r" + mDatafile.substring(1, mDatafile.length()), 1);
            dis = new DataInputStream (is);            
                
           String pri = hcode.substring(0,1);
           seekToIndex (dis, 0, hcode.charAt(0), false,
                mDatafile.startsWith("h") ? INDEX_ENUM.INDEX_HRDATA : INDEX_ENUM.INDEX_RDATA);

            for (String s = dis.readLine();
                s != null && c < 200;
                s = dis.readLine())
            {               
                if (s.startsWith (hcode))
                {
                    String sa[] = s.split("\t");                    
                    char cjk[] = Character.toChars (Integer.parseInt (sa[1]));
                    // Lines are <code>\t<decimal code point>\t<aux>[\t<type>]. Three-field lines
                    // keep flag 0.
                    Candidate cand = new Candidate (sa[0], String.valueOf(cjk));
                    // Every matching line needs at least three fields; a shorter one throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    cand.setAux(sa[2]);
                    if (sa.length == 4)
                    {
                        // Entry uses extended <character>\t<unicode-pt>\t<radical>\t<typeindex> format
                        int type = Integer.parseInt(sa[3]);
                        // Skipped type-4 lines are not added or counted, and because they matched
                        // they do not end the scan either.
                        if ((type == 4) && (!mHongKong))
                            continue;   // Type 4 entries are for HK only
                        // Related characters: HK only
                        if (((type & 0x04) != 0) && (mSimpPad.length() == 0) && (mHongKong))
                            cand.setFlag ('G');
                        // Related characters: Acceptability
                        else if (((type & 0x01) != 0 && (mSimpPad.length() > 0))
                            || ((type & 0x02) != 0 && (mSimpPad.length() == 0)))
                            cand.setFlag ('R');
                    }
                    al.add (cand);
                    c++;
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }

            dis.close();
            is.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "datau IOException");
        }
        Log.i (LOGTAG, "getRCandidates(): returning " + al.size() + " results");
        }
    
        return al;
    }
    
    /**
     * Main character lookup in mDatafile, capped at 200. Unlike the other lookups it also runs for
     * "/" codes, but without a seek, so those are scanned from the start of the file.
     */
    public ArrayList<Candidate> getCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        int c = 0;
        Log.i (LOGTAG, "getCandidates(): Start");
        InputStream is;
        DataInputStream dis;
        try
        {
            is = loadLargeDatabase (mDatafile, 1);
            dis = new DataInputStream (is);

           String pri = hcode.substring(0,1);
           if (!hcode.startsWith("/"))
              seekToIndex (dis, 0, hcode.charAt(0), false,
                mDatafile.startsWith("h") ? INDEX_ENUM.INDEX_HDATA : INDEX_ENUM.INDEX_DATA);

            for (String s = dis.readLine();
                s != null && c < 200;
                s = dis.readLine())
            {               
                if (s.startsWith (hcode))
                {
                    String sa[] = s.split("\t");
                    char cjk[] = Character.toChars (Integer.parseInt (sa[1]));
                    // Type-4 lines are skipped without being counted, and as matches they do not
                    // end the scan.
                    if ((sa.length == 3) && (sa[2].equals("4")))
                        continue;   // Skip entries of type 4
                    Candidate cand = new Candidate (sa[0], String.valueOf(cjk));
                    al.add (cand);
                    // Flag type 3 always, type 2 for traditional, type 1 for simplified
                    if ((sa.length == 3)
                        && (sa[2].equals("3")
                            || ((mSimpPad.length() == 0) && (sa[2].equals("2")))
                            || ((mSimpPad.length() > 0) && (sa[2].equals("1")))   ))
                        cand.setFlag ('R');
                    c++;
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }

            dis.close();
            is.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "datau IOException", ex);
        }
        Log.i (LOGTAG, "getCandidates(): returning " + al.size() + " results");
    
        return al;
    }
    
    /**
     * Returns the text after "hcode\t" on the first line of mSimpPad+"adatau" that starts with it.
     * It returns null when nothing matches, the code starts with "/", or an IOException occurs.
     * There is no seek, so the whole file is scanned from the start.
     */
    public String getAData (String hcode)
    {
        String ret = null;
        if (!hcode.startsWith("/"))
        {
        // The appended tab keeps "AB" from matching a line for "ABC". For a line "AB\txyz" the
        // result is "xyz".
        String s = hcode + "\t";
        Log.i (LOGTAG, "getAData(): Start, hcode=|" + s + "|");
        InputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;            
        try
        {
            fis = loadLargeDatabase (mSimpPad + "adatau", 1);
            dis = new DataInputStream (fis);
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);
            
            for (String s1 = br.readLine();
                s1 != null;
                s1 = br.readLine())
            {
                if (s1.startsWith(s))
                {
                    ret = s1.substring(s.length());
                    break;
                }
            }
            br.close();
            isr.close();
            dis.close();
            fis.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "getAData() IOException", ex);
        }
        Log.i (LOGTAG, "getAData() returning " + ret);
        }
        
        return ret;
    }
    
    /**
     * With chunks of 1 or less, opens the named asset for random access. Otherwise mDataLoc picks
     * the app files dir or /sdcard/ccimep, and any other value throws IOException. The caller owns
     * the stream and must close it.
     */
    private InputStream loadLargeDatabase (String dbname, int chunks) throws IOException
    {
        InputStream stream;
        AssetManager am = mContext.getResources().getAssets();
        if (chunks <= 1)
            stream = am.open (dbname, AssetManager.ACCESS_RANDOM);
        else if (mDataLoc == 0)
            stream = mContext.openFileInput (dbname);
        else if (mDataLoc == 1)
            stream = new FileInputStream("/sdcard/ccimep/" + dbname);
        else
            throw new IOException();
        return stream;
    }

    /**
     * Phrase lookup in mSimpPad+"wdatau.imy", read as UTF-16LE after the seek and capped at 200.
     * Each candidate's data is everything after the first tab, including any further tabs.
     */
    public ArrayList<Candidate> getWCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getWCandidates(): Start");
        InputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;    

        try
        {
            // Load the index to the DataInputStream, then read the records
            fis = loadLargeDatabase (mSimpPad + "wdatau.imy", 1);
            dis = new DataInputStream (fis);            
            if (seekToIndex (dis, 1, hcode.charAt(0), true,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SWDATA : INDEX_ENUM.INDEX_WDATA))
            {
                dis.close();
                fis.close();
                // Fall back to the locally stored copy of the datafile
                fis = loadLargeDatabase (mSimpPad + "wdatau", 2);
                dis = new DataInputStream (fis);            
                seekToIndex (dis, 1, hcode.charAt(0), true,
                    mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SWDATA : INDEX_ENUM.INDEX_WDATA);
            }
            // initialize the InputStreamReader with dis pointed at the correct position
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);

            int c = 0;           
            int lastchar = 0;
            // Without a backtick indexOf gives -1, so codelen becomes the full code length and
            // hcodepos becomes 0 after the increment. For "AB`", hcodepos is 2, codelen is 0, and
            // hcodepos becomes 3, the character after the backtick.
            int hcodepos = hcode.indexOf('`');
            int codelen = hcode.length() - hcodepos - 1;
            String pri = hcode.substring(0,1);
            hcodepos++;
            for (String s = br.readLine();
                 s != null && c < 200;
                 s = br.readLine())
            {               
                if (s.startsWith (hcode))
                {
                    // With nothing after the backtick, skip repeats of the character that follows it
                    if ((codelen <= 0) && (s.charAt(hcodepos) == lastchar))
                        continue;
                    String[] sa = s.split("\t");
                    al.add (new Candidate (sa[0], s.substring (s.indexOf('\t')+1)));
                    c++;
                    if (codelen == 0)
                    {
                        // Only records the last character when the code ends at the backtick; for
                        // longer codes lastchar stays 0.
                        lastchar = s.charAt(hcodepos);
                    }
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }
            // Close the InputStreamReader and stream when done with the BufferedReader
            br.close();
            isr.close();
            dis.close();
            fis.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "getWCandidates() IOException", ex);
        }
        Log.i (LOGTAG, "getWCandidates() returning " + al.size() + " results");
        }
        return al;
    }

    /**
     * Phrase lookup in mSimpPad+"zdatau" that requires an exact code before the tab, capped at 20,
     * with each result flagged 'F'. There is no first-letter stop, so a code with no match reads
     * on to the end of the file.
     */
    public ArrayList<Candidate> getZCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getZCandidates(): Start");
        InputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;    

        try
        {
            // Load the index to the DataInputStream, then read the records
            fis = loadLargeDatabase (mSimpPad + "zdatau", 1);
            dis = new DataInputStream (fis);            
            seekToIndex (dis, 1, hcode.charAt(0), false,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SZDATA : INDEX_ENUM.INDEX_ZDATA);

            // initialize the InputStreamReader with dis pointed at the correct position
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);

            int c = 0;
            String s = hcode + "\t";
            for (String s1 = br.readLine();
                 s1 != null && c < 20;
                 s1 = br.readLine())
            {               
                if (s1.startsWith (s))
                {
                    // The stored code keeps the trailing tab from s, and the data is the rest of
                    // the line.
                    Candidate cand = new Candidate (s, s1.substring (s.length()));
                    al.add (cand);
                    cand.setFlag('F');
                    c++;
                }
                else if ((c > 0) && (!s1.startsWith(s)))
                    break; // We've gotten past where the data would be
            }
            // Close the InputStreamReader and stream when done with the BufferedReader
            br.close();
            isr.close();
            dis.close();
            fis.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "getZCandidates() IOException", ex);
        }
        Log.i (LOGTAG, "getZCandidates() returning " + al.size() + " results");
        }
        return al;
    }

 
    /**
     * Looks up x-table entries, capped at 200. This method has no "/" test, so hcode's first
     * character must be A–Z because it selects the index column.
     */
    public ArrayList<Candidate> getXCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        Log.i (LOGTAG, "getXCandidates(): Start");
        InputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;    

        try
        {
            // Load the index to the DataInputStream, then read the records
            fis = loadLargeDatabase (mSimpPad + "xdatau.imy", 1);
            dis = new DataInputStream (fis);            
            if (seekToIndex (dis, 2, hcode.charAt(0), true,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SXDATA : INDEX_ENUM.INDEX_XDATA))
            {
                // Fall back to the locally stored copy of the datafile
                dis.close();
                fis.close();
                fis = loadLargeDatabase (mSimpPad + "xdatau", 2);
                dis = new DataInputStream (fis);            
                seekToIndex (dis, 2, hcode.charAt(0), true,
                    mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SXDATA : INDEX_ENUM.INDEX_XDATA);
            }
            // initialize the InputStreamReader with dis pointed at the correct position
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);

            int c = 0;  

            String pri = hcode.substring(0,1);
            for (String s = br.readLine();
                 s != null && c < 200;
                 s = br.readLine())
            {
                if (s.startsWith (hcode))
                {
                    String[] sa = s.split("\t");
                    Candidate cand = new Candidate (sa[0], s.substring (s.indexOf('\t')+1));
                    al.add (cand);
                    // Flag entries whose code matches exactly
                    if (sa[0].equals(hcode))
                        cand.setFlag('R');
                    c++;
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }
            
            // Close the InputStreamReader and stream when done with the BufferedReader
            br.close();
            isr.close();
            dis.close();
            fis.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "getXCandidates() IOException", ex);
        }
        Log.i (LOGTAG, "getXCandidates() returning " + al.size() + " results");
        return al;
    }
    
    /**
     * Plain prefix lookup in mSimpPad+"ydatau.imy", capped at 200 with no flags, and the same
     * end-of-block rule as getXCandidates.
     */
    public ArrayList<Candidate> getYCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getYCandidates(): Start");
        InputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;    

        try
        {
            // Load the index to the DataInputStream, then read the records
            fis = loadLargeDatabase (mSimpPad + "ydatau.imy", 1);
            dis = new DataInputStream (fis);            
            if (seekToIndex (dis, 3, hcode.charAt(0), true,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SYDATA : INDEX_ENUM.INDEX_YDATA))
            {
                // Fall back to the locally stored copy of the datafile
                dis.close();
                fis.close();
                fis = loadLargeDatabase (mSimpPad + "ydatau", 3);
                dis = new DataInputStream (fis);            
                seekToIndex (dis, 3, hcode.charAt(0), true,
                    mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SYDATA : INDEX_ENUM.INDEX_YDATA);
            }
            // initialize the InputStreamReader with dis pointed at the correct position
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);

            int c = 0;           
            String pri = hcode.substring(0,1);
            for (String s = br.readLine();
                 s != null && c < 200;
                 s = br.readLine())
            {               
                if (s.startsWith (hcode))
                {
                    String[] sa = s.split("\t");
                    Candidate cand = new Candidate (sa[0], s.substring (s.indexOf('\t')+1));
                    al.add (cand);
                    c++;
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }
            // Close the InputStreamReader and stream when done with the BufferedReader
            br.close();
            isr.close();
            dis.close();
            fis.close();
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "getYCandidates() IOException", ex);
        }
        Log.i (LOGTAG, "getYCandidates() returning " + al.size() + " results");
        }
        return al;
    }

    /**
     * Looks up s-table entries in UTF-16LE, capped at 20, with the data taken after the first tab
     * and no flags set.
     */
    public ArrayList<Candidate> getSCandidates (String hcode)
    {
        ArrayList <Candidate> al = new ArrayList <Candidate> ();
        if (!hcode.startsWith("/"))
        {
        Log.i (LOGTAG, "getSCandidates(): Start");
        InputStream is;
        DataInputStream dis;
        InputStreamReader isr;    // To read 2-byte Unicode
        BufferedReader br;        // To read lines
        try
        {
            is = loadLargeDatabase (mSimpPad + "sdatau", 1);
            dis = new DataInputStream (is);

            seekToIndex (dis, 1, hcode.charAt(0), true,
                mSimpPad.length() > 0 ? INDEX_ENUM.INDEX_SSDATA : INDEX_ENUM.INDEX_SDATA);
            isr = new InputStreamReader (dis, "UTF-16LE");   
            br = new BufferedReader (isr);    // just to use Buffer's readLine()

            int c = 0; 
            String pri = hcode.substring(0,1);
            for (String s = br.readLine();
                 s != null && c < 20;
                 s = br.readLine())
            {
                if (s.startsWith (hcode))
                {
                    String[] sa = s.split("\t");
                    Candidate cand = new Candidate (sa[0], s.substring (s.indexOf('\t')+1));
                    al.add(cand);
                    c++;
                }
                else if ((c > 0) || (!s.startsWith(pri)))
                    break; // We've gotten past where the data would be
            }
            // Close the InputStreamReader and stream when done with the BufferedReader
            br.close();
            isr.close();
            dis.close();
            is.close();
            // Unlike the other lookups, the result count is logged only when the stream is read
            // and closed without an exception.
            Log.i (LOGTAG, "getSCandidates() returning " + al.size() + " results");
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.e (LOGTAG, "sdatau UnsupportedEncodingException", ex);
        }
        catch (IOException ex)
        {
            Log.e (LOGTAG, "sdatau IOException", ex);
        }
        }
        // After an exception the list still holds any candidates added before the failure, so
        // callers can receive a partial result.
        return al;
    }

    public static final int DBVERSION = 2;

}
