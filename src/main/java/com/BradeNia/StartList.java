package com.BradeNia;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Holds entries of a time t with its numbers, ordered by ascending t. pos caches the last search
 * position between calls.
 */
public class StartList implements Externalizable {
    private int pos = -1;

    public class Nts {
        public int t = -1;
        public Vector<Integer> n = new Vector<Integer>();

        public Nts(int tt) {
            t = tt;
        }

        public Nts(int tt, int nn) {
            t = tt;
            n.add(nn);
        }
    }

    public Vector<Nts> chess = new Vector<Nts>();

    /**
     * Returns t followed by the numbers of entry p, or an empty vector for a bad index or a null
     * entry.
     */
    public Vector<Integer> getChess(int p) {
        Vector<Integer> c = new Vector<Integer>();
        if ((chess.size() > 0) && (p >= 0) && (p < chess.size()))
            if (chess.get(p) != null) {
                c.add(chess.get(p).t);
                c.addAll(chess.get(p).n);
            }
        return c;
    }

    /**
     * A time after the last entry is appended, and an existing time gets nn added to its list.
     */
    public void putChess(int tt, int nn) {
        if (chess.size() == 0 || tt > chess.lastElement().t) {
            chess.add(new Nts(tt, nn));
            pos = 0;
        } else {                                    //вставка по порядку
            Vector<Integer> c   = getByTime(tt);
            if (c != null)
                chess.get(pos).n.add(nn);
            else
                if (pos <= -chess.size()) chess.add(0, new Nts(tt, nn));
                else chess.add(pos, new Nts(tt, nn));
        }
    }

    /**
     * Returns a copy of the numbers stored at tt, or null. It needs a non-empty list, and a time
     * outside the stored range sets pos to -size; another time not stored sets pos to the index
     * where it would go.
     */
    public Vector<Integer> getByTime(int tt) {
        Vector<Integer> c = null;
        if (tt>chess.lastElement().t || tt<chess.firstElement().t) {
            pos = -chess.size();
        } else    //переинициализация поиска
        {
            // The cached pos is reused only when it already points at tt.
            if (pos < 0 || pos >= chess.size() || chess.get(pos).t != tt) pos = searchByTime(tt, -1, -1);
            if (pos >= 0) {
                c = new Vector<Integer>();
                c.addAll(chess.get(pos).n);
            } else pos = -pos;
        }
        return c;
    }

    /**
     * Needs a non-empty list. Returns the numbers of the entries with timeStart <= t < timeStop:
     * null when the range lies wholly before or after the list, an empty vector when it holds no
     * entry or timeStart > timeStop.
     */
    public Vector<Integer> getByTime(int timeStart, int timeStop) {
        int t, ps;
        t = pos;
        ps = chess.size();
        Vector<Integer> c = new Vector<Integer>();
        if (timeStart > chess.get(ps - 1).t || timeStop<chess.get(0).t) {
            pos = -ps;
            c = null;
        } else {
            // t becomes the first entry at or after timeStart. When both bounds lie before the
            // cached entry, walk back from it instead of searching.
            if (t > -1 && t < ps && timeStart <= chess.get(t).t && timeStop<chess.get(t).t) {    //в ту же сторону
                while ((t > 0) && (chess.get(t - 1).t >= timeStart)) t--;
            } else t = timeStart <= chess.get(0).t ? 0 : Math.abs(searchByTime(timeStart, -1, -1));

            if ((t != ps - 1 || timeStart <= chess.get(t).t) && (timeStart <= timeStop)) {
                while (t < ps && chess.get(t).t < timeStop) {
                    c.addAll(chess.get(t).n);
                    t++;
                }
                pos = t;
            }
        }
        return c;
    }

    /**
     * Needs entries sorted by t, and a negative start means the whole list. Returns the index
     * holding t, or, once the bracket is under two wide, -stop: minus the index where t would go.
     */
    private int searchByTime(int t, int start, int stop) {
        if (start < 0) {
            start = 0;
            stop = chess.size() - 1;
        }
        int c = start + (stop - start) / 2;
        if (chess.get(start).t == t) start = start;
        else if (chess.get(c).t == t) start = c;
        else if (chess.get(stop).t == t) start = stop;
        else if (stop - start < 2) start = -stop;
        else {
            // A middle time at most t continues on [c, stop], otherwise on [start, c].
            if (chess.get(c).t <= t) start = c;
            if (chess.get(c).t <= t) c = stop;
            start = searchByTime(t, start, c);
        }
        return start;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        int i;
        if (chess == null) chess = new Vector<Nts>();
        while (chess.size() > 0) {
            if (chess.firstElement().n != null) chess.firstElement().n.clear();
            chess.remove(0);
        }
        int size = in.readInt();
        if (size < 0) throw new IOException("invalid size: " + size);
        for (i = 0; i < size; i++) {
            Nts nts = new Nts(in.readInt());
            // A count byte of 255 is followed by an unsigned short count, so 300 numbers are
            // stored as 255 then 300, and exactly 255 also needs it. A count of 0 gives a null
            // entry.
            int l = in.readByte() & 0xFF;
            if (l == 255) l = in.readShort() & 0xFFFF;
            if (l >= 1) {
                for (int j = 0; j < l; j++)
                    nts.n.add(0xFFFF & in.readShort());
                chess.add(nts);
            } else chess.add(null);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int i, j, k;
        out.writeInt(chess.size());
        for (i = 0; i < chess.size(); i++) {
            if (chess.get(i) != null && chess.get(i).n.size() != 0) {
                out.writeInt(chess.get(i).t);
                k = chess.get(i).n.size();
                if (k >= 255) {
                    out.writeByte(255);
                    out.writeShort((short) k);
                } else out.writeByte(k);

                for (j = 0; j < k; j++) out.writeShort((short) chess.get(i).n.get(j).intValue());
            }
        }
    }

    public int length() {
        return chess.size();
    }
}
