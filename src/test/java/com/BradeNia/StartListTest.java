/*
 * Checks StartList, which keeps entries of a time followed by competitor numbers, sorted by time.
 * fill puts six {time, number} pairs out of order before each test, with time 20 twice, so every
 * test starts from the same five entries. The tests read them by index, by exact time, by a time
 * range, and after a trip through Java serialization.
 */
package com.BradeNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

/** Job 15: a start list kept in time order. */
public class StartListTest {
    private final StartList list = new StartList();

    @Before
    public void fill() {
        int[][] puts = {{10, 1}, {30, 3}, {20, 2}, {5, 0}, {20, 4}, {40, 5}};
        // The second pair at time 20 must join the first one, which leaves five entries, not six.
        for (int[] p : puts) list.putChess(p[0], p[1]);
    }

    @Test
    public void putKeepsTimeOrderAndJoinsKnownTimes() {
        assertEquals(5, list.length());
        assertEquals(List.of(5, 0), list.getChess(0));
        assertEquals(List.of(10, 1), list.getChess(1));
        assertEquals(List.of(20, 2, 4), list.getChess(2));
        assertEquals(List.of(30, 3), list.getChess(3));
        assertEquals(List.of(40, 5), list.getChess(4));
        assertEquals(List.of(2, 4), list.getByTime(20));
        assertNull(list.getByTime(15));
        assertNull(list.getByTime(50));
    }

    @Test
    public void rangeTakesStartUpToStopWhicheverCallCameBefore() {
        // Running the same ranges twice shows that earlier calls do not change later answers.
        for (int round = 0; round < 2; round++) {
            // Start is included and stop is not: 10 to 30 takes times 10 and 20 but not 30.
            assertEquals(List.of(1, 2, 4), list.getByTime(10, 30));
            assertEquals(List.of(2, 4, 3), list.getByTime(12, 35));
            assertEquals(List.of(), list.getByTime(21, 25));
            assertEquals(List.of(0, 1), list.getByTime(1, 11));
        }
        assertEquals(List.of(1, 2, 4, 3, 5), list.getByTime(10, 50));
        assertEquals(List.of(2, 4), list.getByTime(20));
        // A range past the last time, 40, gives null, while 21 to 25, a gap inside the list, gives
        // an empty list.
        assertNull(list.getByTime(41, 50));
    }

    @Test
    public void writeAndReadExternalGiveTheSameList() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(list);
        }
        StartList back = (StartList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(list.length(), back.length());
        for (int i = 0; i < list.length(); i++) assertEquals(list.getChess(i), back.getChess(i));
    }
}
