/*
 * Gunzips a whole byte array in memory. decompress checks the fixed gzip header, skips the
 * optional header fields named by the flag byte, and hands the position of the deflate data to a
 * new instance. inflate reads blocks until one carries the last-block bit. Stored blocks are
 * copied directly, while fixed and dynamic blocks build code tables with huffman and decode
 * symbols through codes and decode. Every read goes through bits, which shares pos, bitBuffer and
 * bitCount, and every output byte goes through put into both out and window.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Gunzips downloaded data (RFC 1952 header, RFC 1951 deflate blocks) with CLDC classes only.
 */
public final class GzipUtil
{
    /**
     * Indexed by length symbol minus 257; for example symbol 265 gives index 8, so the length is
     * 11 plus one extra bit, 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by distance code; for example code 4 gives 5 plus one extra bit, 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    // Order in which the code length code lengths are stored in a dynamic block.
    private static final int[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final byte[] in;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Decoded output so far, for back references.
    private byte[] window = new byte[65536];
    private int written;

    private GzipUtil(byte[] in, int pos)
    {
        this.in = in;
        this.pos = pos;
    }

    /**
     * Returns the gunzipped bytes; throws when the data is not gzip or is damaged.
     */
    public static byte[] decompress(byte[] data) throws Exception
    {
        // Eighteen bytes is the 10-byte header plus the 8-byte trailer, and byte 2 must be method
        // 8, deflate.
        if (data.length < 18 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b || data[2] != 8)
        {
            throw new Exception("Not gzip data");
        }
        int flags = data[3];
        int p = 10;
        // Flag 4 means an extra field: a little-endian 2-byte length followed by that many bytes.
        if ((flags & 4) != 0)
        {
            p += 2 + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8);
        }
        // Flags 8 and 16 mean a zero-terminated name and comment, and flag 2 means a 2-byte header
        // CRC.
        if ((flags & 8) != 0)
        {
            while (data[p++] != 0)
            {
            }
        }
        if ((flags & 16) != 0)
        {
            while (data[p++] != 0)
            {
            }
        }
        if ((flags & 2) != 0)
        {
            p += 2;
        }
        GzipUtil inflater = new GzipUtil(data, p);
        inflater.inflate();
        return inflater.out.toByteArray();
    }

    /**
     * Bits come least significant first, and each new byte is placed above the bits already held.
     * For example, with need 3 and byte 0xB5, the result is 5, which leaves 22 in the buffer with
     * a count of 5. A need of 0 returns 0 without reading.
     */
    private int bits(int need)
    {
        while (bitCount < need)
        {
            if (pos >= in.length)
            {
                throw new RuntimeException("Unexpected end of gzip data");
            }
            bitBuffer |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << need) - 1);
        bitBuffer >>>= need;
        bitCount -= need;
        return value;
    }

    /**
     * The window grows by doubling instead of acting as a 32K ring, so it holds all output and any
     * distance up to written stays valid.
     */
    private void put(int b)
    {
        if (written == window.length)
        {
            byte[] bigger = new byte[window.length << 1];
            System.arraycopy(window, 0, bigger, 0, written);
            window = bigger;
        }
        window[written++] = (byte) b;
        out.write(b);
    }

    private void inflate()
    {
        boolean last;
        do
        {
            last = bits(1) == 1;
            int type = bits(2);
            if (type == 0)
            {
                // After the 3 header bits the buffer holds only the rest of the current byte, so
                // clearing it aligns the read to the next byte.
                bitBuffer = 0;
                bitCount = 0;
                int length = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
                // Skips LEN and its complement NLEN.
                pos += 4;
                for (int i = 0; i < length; i++)
                {
                    put(in[pos++] & 0xff);
                }
            }
            else if (type == 1)
            {
                int[] lengths = new int[288 + 30];
                for (int i = 0; i < 288; i++)
                {
                    // These are the fixed lengths of RFC 1951. Distance codes all use 5 bits.
                    lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                }
                for (int i = 288; i < 318; i++)
                {
                    lengths[i] = 5;
                }
                codes(huffman(lengths, 0, 288), huffman(lengths, 288, 30));
            }
            else if (type == 2)
            {
                // These are the counts of literal/length codes, distance codes and code-length
                // codes.
                int literals = bits(5) + 257;
                int distances = bits(5) + 1;
                int codeLengths = bits(4) + 4;
                int[] clen = new int[19];
                for (int i = 0; i < codeLengths; i++)
                {
                    clen[CLEN_ORDER[i]] = bits(3);
                }
                int[][] clenCode = huffman(clen, 0, 19);
                int[] lengths = new int[literals + distances];
                for (int i = 0; i < literals + distances;)
                {
                    int symbol = decode(clenCode);
                    if (symbol < 16)
                    {
                        lengths[i++] = symbol;
                    }
                    else
                    {
                        // Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10
                        // zeros, and 18 writes 11 to 138 zeros.
                        int repeat = symbol == 16 ? 3 + bits(2) : symbol == 17 ? 3 + bits(3) : 11 + bits(7);
                        int value = symbol == 16 ? lengths[i - 1] : 0;
                        while (repeat-- > 0)
                        {
                            lengths[i++] = value;
                        }
                    }
                }
                codes(huffman(lengths, 0, literals), huffman(lengths, literals, distances));
            }
            else
            {
                throw new RuntimeException("Bad deflate block");
            }
        }
        while (!last);
    }

    /**
     * Decodes symbols until the end-of-block symbol 256.
     */
    private void codes(int[][] literalCode, int[][] distanceCode)
    {
        while (true)
        {
            int symbol = decode(literalCode);
            if (symbol < 256)
            {
                put(symbol);
            }
            else if (symbol == 256)
            {
                return;
            }
            else
            {
                symbol -= 257;
                int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                int d = decode(distanceCode);
                int distance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                for (int i = 0; i < length; i++)
                {
                    // Copying one byte at a time lets the length exceed the distance, so distance
                    // 1 with length 5 repeats the last byte five times.
                    put(window[written - distance] & 0xff);
                }
            }
        }
    }

    /**
     * A canonical Huffman code as {count of codes per length, symbols in code order}.
     */
    private static int[][] huffman(int[] lengths, int offset, int n)
    {
        int[] count = new int[16];
        for (int i = 0; i < n; i++)
        {
            count[lengths[offset + i]]++;
        }
        // Zeroing count[0] keeps unused symbols from shifting the start offsets.
        count[0] = 0;
        int[] start = new int[16];
        for (int len = 1; len < 16; len++)
        {
            // start[len] is where symbols of that length begin, which sorts them by length and
            // then by value, the canonical code order.
            start[len] = start[len - 1] + count[len - 1];
        }
        int[] symbols = new int[n];
        for (int i = 0; i < n; i++)
        {
            if (lengths[offset + i] != 0)
            {
                symbols[start[lengths[offset + i]]++] = i;
            }
        }
        return new int[][] {count, symbols};
    }

    /**
     * Reads the code one bit at a time, most significant bit first. first is the first code of the
     * current length, and index is where that length's symbols begin. For example, with lengths 2,
     * 1, 3, 3 for symbols 0 to 3, the symbols are ordered 1, 0, 2, 3. The bits 111 then reach
     * length 3 with value 7 and first 6, which gives symbols[3].
     */
    private int decode(int[][] code)
    {
        int value = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++)
        {
            value |= bits(1);
            int count = code[0][len];
            if (value - first < count)
            {
                return code[1][index + value - first];
            }
            index += count;
            first = (first + count) << 1;
            value <<= 1;
        }
        throw new RuntimeException("Bad Huffman code");
    }
}
