/*
 * Stand-in for an SFR chip on the phone's NFC reader: a Robolectric shadow of
 * android.nfc.tech.NfcV (the chip is a device, so this is a plain stand-in, not a rebuilt one).
 * It answers the ISO 15693 commands that the app sends from the memory of one chip: write single
 * block (0x21), read single block (0x20) and read multiple blocks (0x23). A chip that has been
 * taken away throws IOException("Tag was lost."), as Android does.
 */
package com.BradeNia.stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    /** Tech id of NfcV in a Tag's tech list. */
    private static final int NFC_V = 5;
    /**
     * All Tags share this one static memory, and newChip wipes it, unlike real chips, which each
     * keep their own.
     */
    private static final byte[][] memory = new byte[256][4];
    private static boolean present;
    private static int locked;

    /** A new chip with all blocks zero, held to the phone; its Tag goes into the NFC intent. */
    public static Tag newChip() {
        for (byte[] block : memory) Arrays.fill(block, (byte) 0);
        present = true;
        locked = -1;
        return Tag.createMockTag(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0xe0}, new int[] {NFC_V},
                new Bundle[] {new Bundle()}, 0);
    }

    public static void takeAway() {
        present = false;
    }

    /** Block n refuses writes from now on, as a locked block does. */
    public static void lock(int n) {
        locked = n;
    }

    public static byte[] block(int n) {
        return memory[n].clone();
    }

    public static void setBlock(int n, byte... data) {
        System.arraycopy(data, 0, memory[n], 0, 4);
    }

    /** Request: flags, command, first block, then four data bytes (0x21) or a count - 1 (0x23). */
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!present) throw new IOException("Tag was lost.");
        // Flags are ignored and the block number is always byte 2, unlike ISO 15693, where an
        // addressed request puts the UID first.
        int first = data[2] & 0xff;
        switch (data[1]) {
            case 0x21:
                if (first == locked) return new byte[] {1, 0x12}; // error flag, "block is locked"
                System.arraycopy(data, 3, memory[first], 0, 4);
                return new byte[] {0};
            case 0x20:
                return read(first, 1);
            case 0x23:
                return read(first, (data[3] & 0xff) + 1);
            default:
                return new byte[] {1, 1}; // error flag, "command not supported"
        }
    }

    /** Reply: flags byte 0, then each block's four bytes as they were written. */
    private static byte[] read(int first, int count) {
        byte[] reply = new byte[1 + 4 * count];
        for (int i = 0; i < count; i++) System.arraycopy(memory[first + i], 0, reply, 1 + 4 * i, 4);
        return reply;
    }
}
