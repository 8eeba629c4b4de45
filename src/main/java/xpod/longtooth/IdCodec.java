/*
 * Static helpers that turn peer identifiers and packet fields into bytes or text and back. They
 * cover little-endian int and long packing, hex conversion, a 28/20-bit split of an 8-byte field
 * into a PacketBuilder's hi and lo, and a dotted five-part text form of PeerKey. readPeerKey and
 * parseDottedId fill devid, appid and instid and then set index through peerKeyHash, so index
 * follows from those three ints. formatDottedId reverses the 12/10/10-bit packing that
 * parseDottedId puts into instid.
 */
package xpod.longtooth;

import java.security.MessageDigest;
import java.util.Random;

final class IdCodec {
    private static Random random = new Random();

    static int nextRandomInt() {
        return random.nextInt();
    }

    // Decodes pairs of hex characters; a missing low digit counts as 0.
    static void hexToBytes(String s, byte[] out) {
        int value;
        byte[] bytes = s.getBytes();
        int len = bytes.length;
        for (int i = 0; i < len; i += 2) {
            value = bytes[i];
            // Codes 97–102 ('a'–'f') and 65–70 ('A'–'F') map to 10–15, and 48–57 map to 0–9; any
            // other character keeps its raw code and is shifted as is.
            if (value > 96 && value < 103) {
                value -= 97 - 10;
            } else if (value > 64 && value < 71) {
                value -= 65 - 10;
            } else if (value > 47 && value < 58) {
                value -= 48;
            }

            int v1 = 0;
            if (i + 1 < len) {
                v1 = bytes[i + 1];
                if (v1 > 96 && v1 < 103) {
                    v1 -= 97 - 10;
                } else if (v1 > 64 && v1 < 71) {
                    v1 -= 65 - 10;
                } else if (v1 > 47 && v1 < 58) {
                    v1 -= 48;
                }
            }
            // out needs (len + 1) / 2 bytes; "ABC" gives 0xAB then 0xC0.
            out[i / 2] = (byte) ((value << 4) | v1);
        }
    }

    /**
     * Indexes are masked to 0..15, so only the first sixteen entries are ever used.
     */
    private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    // Formats count bytes from pos.
    static String toHex(byte[] bytes, int pos, int count) {
        char[] buffer = new char[count * 2];
        int k = 0;
        for (int i = 0; i < count; i++) {
            // byt is sign-extended, but both nibbles are masked with 0x0F, so byte -1 still gives
            // "FF".
            int byt = bytes[pos + i];
            buffer[k++] = HEX_DIGITS[(byt >> 4) & 0x0F];
            buffer[k++] = HEX_DIGITS[byt & 0x0F];
        }
        return new String(buffer);
    }

    // Low 28 bits go to hi, the next 20 bits to lo.
    static PacketBuilder readCompactRef(byte[] buf, int pos) {
        PacketBuilder out = new PacketBuilder();
        // All 8 bytes are read, but only bits 0..47 survive the two masks; bytes 0x01 0x00 0x00
        // 0x10 give hi 1 and lo 1.
        long value = readLongLE(buf, pos);
        out.hi = ((int) value) & 0x0FFFFFFF;
        out.lo = ((int) (value >> 28)) & 0x000FFFFF;
        return out;
    }

    static void writeCompactRef(PacketBuilder p, byte[] buf, int pos) {
        // lo goes to bits 28..47 and hi fills the low bits, so this mirrors readCompactRef when hi
        // fits in 28 bits.
        long value = ((0L | (p.lo & 0x000FFFFF)) << 28) | (0L | p.hi);
        writeLongLE(value, buf, pos);
    }

    static void writePeerKey(PeerKey p, byte[] buf, int pos) {
        writeIntLE(p.devid, buf, pos + 0);
        writeIntLE(p.appid, buf, pos + 4);
        // Writes 12 bytes; index is not stored and readPeerKey recomputes it with peerKeyHash.
        writeIntLE(p.instid, buf, pos + 8);
    }

    static PeerKey readPeerKey(byte[] buf, int pos) {
        PeerKey out = new PeerKey();
        out.devid = readIntLE(buf, pos);
        out.appid = readIntLE(buf, pos + 4);
        out.instid = readIntLE(buf, pos + 8);
        out.index = peerKeyHash(out);
        return out;
    }

    static PeerKey parseDottedId(String dottedId) {
        PeerKey out = new PeerKey();
        String str = dottedId.trim();
        String[] items = str.split("[.]");
        // Any count other than five parts gives null; a non-numeric part makes Integer.valueOf
        // throw NumberFormatException.
        if (items.length != 5) {
            return null;
        }
        out.devid = Integer.valueOf(items[0]);
        out.appid = Integer.valueOf(items[1]);
        int top = Integer.valueOf(items[2]);
        int middle = Integer.valueOf(items[3]);
        int bottom = Integer.valueOf(items[4]);
        // Accepted ranges are top 0..4095, middle 0..1023 and bottom 1..1023, so a bottom of 0
        // yields null.
        if (top > 0x0FFF || top < 0 ||
                middle > 1023 || middle < 0 ||
                bottom > 1023 || bottom <= 0) {
            return null;
        }
        // Addition binds tighter than shift, so top moves left by 20; "1.2.3.4.5" gives instid
        // (3 << 20) | (4 << 10) | 5 = 3149829.
        out.instid = (top << 10 + 10) | (middle << 10) | bottom;
        out.index = peerKeyHash(out);
        return out;
    }

    static int peerKeyHash(PeerKey peerKeyRef) {
        // appid and instid are sign-extended to long, so a negative value sets the upper 32
        // bits before each fold.
        long value = ((0L | peerKeyRef.devid) << 32) | peerKeyRef.appid;
        value = (int)(value ^ (value >>> 32));
        // The first fold's result moves up and is XORed with instid; with instid 3 this gives 3 ^
        // 3 = 0.
        value = (value << 32) | peerKeyRef.instid;
        return (int) (value ^ (value >>> 32));
    }

    static int readIntLE(byte[] buf, int pos) {
        return (buf[pos + 0] & 0xFF)
                | ((buf[pos + 1] & 0xFF) << 8)
                | ((buf[pos + 2] & 0xFF) << 16)
                | (buf[pos + 3] << 24);
    }

    static void writeIntLE(int value, byte[] buf, int pos) {
        buf[pos + 0] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
        buf[pos + 2] = (byte) (value >> 16);
        buf[pos + 3] = (byte) (value >> 24);
    }

    static void writeLongLE(long value, byte[] buf, int pos) {
        buf[pos + 0] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
        buf[pos + 2] = (byte) (value >> 16);
        buf[pos + 3] = (byte) (value >> 24);
        buf[pos + 4] = (byte) (value >> 32);
        buf[pos + 5] = (byte) (value >> 40);
        buf[pos + 6] = (byte) (value >> 48);
        buf[pos + 7] = (byte) (value >> 56);
    }

    static long readLongLE(byte[] buf, int pos) {
        // Each byte is masked after widening so its sign bits do not overwrite the higher bytes.
        return ((long) (buf[pos + 0]) & 0xFFL)
                | (((long) (buf[pos + 1]) & 0xFFL) << 8)
                | (((long) (buf[pos + 2]) & 0xFFL) << 16)
                | (((long) (buf[pos + 3]) & 0xFFL) << 24)
                | (((long) (buf[pos + 4]) & 0xFFL) << 32)
                | (((long) (buf[pos + 5]) & 0xFFL) << 40)
                | (((long) (buf[pos + 6]) & 0xFFL) << 48)
                | (((long) (buf[pos + 7]) & 0xFFL) << 56);
    }

    static int hashBytes(byte[] buf, int offset, int len) {
        int out = 0;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // Uses the same 31-multiplier scheme as String.hashCode, over signed byte values;
                // a len of zero or less returns 0.
                out = out * 31 + buf[offset + i];
            }
        }
        return out;
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    static String formatDottedId(PeerKey id) {
        // instid 3149829 splits into 3, 4 and 5, matching the packing in parseDottedId.
        int top = (id.instid >> 20) & 0x0FFF;
        int mid = (id.instid >> 10) & 1023;
        int bottom = id.instid & 1023;
        return Integer.toString(id.devid) + "." +
                Integer.toString(id.appid) + "." +
                Integer.toString(top) + "." +
                Integer.toString(mid) + "." +
                Integer.toString(bottom);
    }

    static void safeArrayCopy(byte[] dst, int dstPos, byte[] src, int srcPos, int count) {
        // A null array makes the call a silent no-op; out-of-range positions still throw from
        // System.arraycopy.
        if (dst == null || src == null) {
            return;
        }
        System.arraycopy(src, srcPos, dst, dstPos, count);
    }

    static void md5Digest(byte[] src, byte[] dst, int dstPos) {
        try {
            // dst needs 16 bytes from dstPos; any failure is printed and ignored.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The digest covers all of src; MessageDigest.getInstance raises
            // NoSuchAlgorithmException when MD5 is unavailable.
            md5.update(src);
            md5.digest(dst, dstPos, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
