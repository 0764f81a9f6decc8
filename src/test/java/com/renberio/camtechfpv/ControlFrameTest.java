/*
 * Checks the bytes ControlFrame builds. It covers channel scaling with trims and clamping, and the
 * flag bits, check byte and trailer in both the 8-byte and the 10-byte layout. It also checks that
 * the roll setters rewrite one channel inside an existing frame and recompute its check byte.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ControlFrame;

/** The encoding rules that the control frames rest on. */
public class ControlFrameTest {
    /**
     * XOR of f[from..to] inclusive, cast to byte so it sign-extends like the frame's own byte when
     * assertEquals compares them as ints; e.g. 0x80^0x80^0x80^0x80^0x40 gives 0x40.
     */
    static int xor(byte[] f, int from, int to) {
        int x = 0;
        for (int i = from; i <= to; i++) x ^= f[i];
        return (byte) x;
    }

    @Test
    public void channelsTrimsAndClamping() {
        ControlFrame c = new ControlFrame();
        c.aileron = 1f;
        c.elevator = 0f;
        c.throttle = 0.75f;
        c.rudder = 0.25f;
        c.tTuning = 40 / 64f;
        c.rTuning = 20 / 64f;
        c.aTuning = 1f;
        c.eTuning = 0f;
        byte[] f = c.toBytes();
        // Aileron 1 with full trim and elevator 0 with zero trim would leave the byte range, so
        // these show clamping to 255 and 0.
        assertEquals(255, f[1] & 0xFF);
        assertEquals(0, f[2] & 0xFF);
        // Trims act as centred on 32/64: throttle 0.75 gives 191 and its 40/64 trim adds 8, while
        // rudder 0.25 gives 64 and its 20/64 trim takes off 12.
        assertEquals(191 + 8, f[3] & 0xFF);
        assertEquals(64 - 12, f[4] & 0xFF);
    }

    @Test
    public void flagsAndCheckByteInBothLayouts() {
        ControlFrame c = new ControlFrame();
        c.up = c.stop = c.headless = c.back = c.headlight = c.handFlow = true;
        c.speed = 2;
        c.ptzUpDn = -1;
        byte[] f = c.toBytes();
        assertEquals(8, f.length);
        // The 8-byte layout packs its flags into byte 5, the check byte covers bytes 1 to 5 and
        // 0x99 ends the frame.
        assertEquals(0x01 | 0x04 | 0x10 | 0x80, f[5] & 0xFF);
        assertEquals(xor(f, 1, 5), f[6]);
        assertEquals((byte) 0x99, f[7]);
        byte[] u = c.toUavBytes();
        assertEquals(10, u.length);
        // The 10-byte layout puts its length at byte 1, so the channels sit at bytes 2..5 and the
        // flags at 6 and 7, and the check covers bytes 2..7.
        assertEquals(10, u[1]);
        assertEquals(0x01 | 0x04 | 0x10 | 0x40 | 0x80, u[6] & 0xFF);
        assertEquals(2 | 0x04 | 0x20, u[7] & 0xFF);
        assertEquals(xor(u, 2, 7), u[8]);
        assertEquals((byte) 0x99, u[9]);
    }

    @Test
    public void flipsWriteTheirChannelAndKeepTheCheck() {
        ControlFrame c = new ControlFrame();
        byte[] f = c.toBytes();
        // The last argument picks the layout: 0 writes byte 1 or 2 of the 8-byte frame, 1 writes
        // byte 2 or 3 of the 10-byte frame.
        c.setXRoll(f, (byte) -1, 0);
        assertEquals((byte) 0xFF, f[1]);
        c.setYRoll(f, (byte) 0, 0);
        assertEquals(0, f[2]);
        assertEquals(xor(f, 1, 5), f[6]);
        byte[] u = c.toUavBytes();
        c.setXRoll(u, (byte) 0, 1);
        c.setYRoll(u, (byte) -1, 1);
        assertEquals(0, u[2]);
        assertEquals((byte) 0xFF, u[3]);
        // The check byte is recomputed over the new channel values and the length byte is left
        // untouched.
        assertEquals(xor(u, 2, 7), u[8]);
        assertEquals(10, u[1]);
    }
}
