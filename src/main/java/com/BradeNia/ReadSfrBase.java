/*
 * Loads a binary base whose integers are little-endian, keeps three values per competitor in a
 * fixed table, and caches that table in a short local file. loadFullbase collects record offsets,
 * sorts them so the stream only moves forward, reads three fields per record, keeps rows whose
 * second field is positive, then re-sorts them by the first column. SaveList writes those rows and
 * DecodeLoadStart reads them back. After a completed load, every row past the last filled one is
 * zeroed, so a zero second column marks the end of data. localDir is static, set by either loader
 * and used by SaveList.
 */
package com.BradeNia;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReadSfrBase {
    /**
     * During loadFullbase column 0 first holds record offsets; after the read pass it holds the
     * value sorted on, and a positive column 1 marks a live row.
     */
    public int[][] array;
    public static final int AL = 20000;    //максимальная длина контейнера
    static final double SKOEF = 1.24733;
    static final double CLOG = Math.log(SKOEF);

    private DataInputStream ds;

    /**
     * Static, so it is shared by all instances; it ends with a separator because SaveList appends
     * the file name directly.
     */
    public static String localDir = "";
    String open_result;

    /**
     * Reads a little-endian int when n is 4; any other n skips n bytes and returns 0. Either way
     * the stream advances by n bytes, which keeps pp equal to the position in loadFullbase. A
     * missing stream or an I/O error yields 0.
     */
    private int read_n(int n) {
        int r = 0;
        if (ds != null)
            try {
                if (n == 4) r = Integer.reverseBytes(ds.readInt());
                else ds.skipBytes(n);
            } catch (IOException e) {
                e.printStackTrace();
            }
        return r;
    }

    public ReadSfrBase() {
        array = new int[AL][3];
    }

    public void loadFullbase(String fName) {
        int i, j, k, m, n;
        int ver = 0, pp = 0, day = 0, cindex = 0;

        open_result = "open " + fName + "..";
        try {
            ds = new DataInputStream(new FileInputStream(fName));
            File f = new File(fName);
            localDir = f.getParent() + "/";
            Log.d("ReadBase", "files " + fName + "<>" + localDir);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ds = null;
        }

        if (ds == null) {
            open_result += " EROR";
            return;
        }
        try {
            ver = Integer.reverseBytes(ds.readInt());
            pp = Integer.reverseBytes(ds.readInt());
            int np = ver == 3000 ? 176 : 296;
            ds.skipBytes(np);

            day = Integer.reverseBytes(ds.readInt());
            System.out.printf("ver=%d, pos=%d, day=%d\n", ver, pp, day);
            if (day < 1) {
                ds.close();
                return;
            }

            // The position is now 188 for version 3000 (4 + 4 + 176 + 4) or 308 otherwise, so both
            // cases land at pp + 32768, e.g. 308 + 32768 + pp - 188 - 120.
            np = 32768 + (pp - 28 - 160) - (ver == 3000 ? 0 : 120);
            ds.skipBytes(np);

            cindex = 0;
            // Zero or negative slots are empty, and at most AL positive offsets are kept.
            for (i = 0; i <= 20479; i++) {    //массив номеров 20480 (0..20479)
                m = Integer.reverseBytes(ds.readInt());
                if (cindex < AL)
                    if (m > 0) {        //если номер записан
                        array[cindex][0] = m;
                        cindex++;
                    }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.printf("competitors:%d\n", cindex);
        for (i = cindex; i <= AL - 1; i++) {
            array[i][1] = 0;
            array[i][0] = 0;
            array[i][2] = 0;
        }

        // Ascending offsets let the record pass reach each one by skipping forward only; a cindex
        // of 0 gives n = -1 and no sort.
        q2Sort(cindex - 1);

        // The offset table ends 20480 * 4 = 81920 bytes after pp + 32768, so pp now equals the
        // absolute stream position.
        pp += 114688;
        k = 0;
        for (i = 0; i <= cindex - 1; i++) {
            // Skips to offset + 4; a gap of exactly 4 reads an int instead, which advances the
            // stream the same.
            read_n(array[i][0] - pp + 4);
            j = read_n(4);
            // Each branch sets pp to where the reads below leave the stream: for version 3000,
            // offset + 8 plus (day-1)*36 + 92 plus 4 + 12 + 4 gives offset + 120 + (day-1)*36.
            if (ver <= 3000) {
                pp = array[i][0] + 108 + 12 + (day - 1) * 36;
                read_n((day - 1) * 36 + 92);
            }
            if (ver > 3000) {
                pp = array[i][0] + 448 + 108 + 12 + (day - 1) * 44;
                read_n((day - 1) * 44 + 540);
            }
            m = read_n(4);
            read_n(12);
            n = read_n(4);
            // Rows are compacted in place; k never exceeds i, so offsets not yet read are never
            // overwritten.
            if (j > 0 && m >= 0) {
                array[k][1] = j;
                array[k][0] = m;
                array[k][2] = n;
                k++;
            }
        }
        cindex = k;
        System.out.printf("competitors read: %d\n", cindex);

        try {
            ds.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (i = cindex; i <= AL - 1; i++) {
            array[i][1] = 0;
            array[i][0] = 0;
            array[i][2] = 0;
        }

        open_result += Integer.toString(cindex) + " competitors";
        OrderSaveStart();
    }

    /**
     * Counts the leading rows with a positive second column, stopping at AL - 1 at most, and
     * comb-sorts only those by column 0.
     */
    private void OrderSaveStart() {
        int i;
        for (i = 0; array[i][1] > 0 && i < AL - 1; i++)
            ;
        System.out.printf("save sorting\n");
        q2Sort(i - 1);
    }

    /**
     * Writes each live row as two big-endian ints and one byte holding column 2 plus 1.
     * DecodeLoadStart subtracts 1 from the signed byte, so column 2 values from -1 to 126 come
     * back unchanged.
     */
    public void SaveList() {
        DataOutputStream dso = null;
        try {
            dso = new DataOutputStream(new FileOutputStream(localDir + "ShrtBase.anr", false));
            for (int i = 0; i <= AL - 1; i++)
                if (array[i][1] > 0) {
                    dso.writeInt(array[i][0]);
                    dso.writeInt(array[i][1]);
                    dso.writeByte(array[i][2] + 1);
                }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dso != null)
            try {
                dso.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * fName is used as a prefix for ShrtBase.anr. Returns the number of 9-byte rows read, or 0
     * without touching the table when fName is empty.
     */
    public int DecodeLoadStart(String fName) {
        int i, j = 0;
        if (fName.length() != 0) {
            open_result = "load local base...";
            try {
                ds = new DataInputStream(new FileInputStream(fName + "ShrtBase.anr"));
                Log.d("ReadBase", "files " + fName + "<>" + localDir);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ds = null;
            }
            if (ds != null)
                try {
                    j = 0;
                    while (ds.available() > 0) {
                        array[j][0] = ds.readInt();
                        array[j][1] = ds.readInt();
                        array[j][2] = ds.readByte() - 1;
                        j++;
                    }
                    ds.close();
                    // Only a full read updates localDir, so a later SaveList writes to the same
                    // directory.
                    localDir = fName;
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        ds.close();
                    } catch (IOException e1) {
                    }
                }
            for (i = j; i <= AL - 1; i++) {
                array[i][1] = 0;
                array[i][0] = 0;
                array[i][2] = 0;
            }
            System.out.printf("competitors (decode): %d\n", j);
            return j;
        }
        return 0;
    }

    /**
     * Comb sort of rows 0..n by column 0. The gap starts at n and is divided by SKOEF on each
     * pass; for example, n = 10 gives gaps 8, 6, 4, 3, 2, 1. Passes with gap 1 then repeat until
     * one makes no swap, and an n below 1 sorts nothing.
     */
    private void q2Sort(int n) {
        int i, j;
        j = n;

        boolean swapped = (n >= 1);
        while (j > 1 || swapped) {
            if (j > 1) j = (int) (j / SKOEF);
            swapped = false;
            for (i = 0; i <= n - j; i++)
                if (array[i + j][0] < array[i][0]) {
                    SWAP(i, i + j);
                    swapped = true;
                }
        }
    }

    /**
     * Swaps whole rows so the three columns stay together.
     */
    private void SWAP(int i1, int i2) {
        int m;
        m = array[i1][0];
        array[i1][0] = array[i2][0];
        array[i2][0] = m;
        m = array[i1][1];
        array[i1][1] = array[i2][1];
        array[i2][1] = m;
        m = array[i1][2];
        array[i1][2] = array[i2][2];
        array[i2][2] = m;
	}
}
