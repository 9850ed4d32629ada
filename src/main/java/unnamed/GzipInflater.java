package unnamed;

import java.io.IOException;

import lombok.SneakyThrows;

// Inflates (decompresses) GZIP-formatted byte data.
public final class GzipInflater {

    // Input: the gzip-compressed byte stream.
    // inputPos: current read position within input.
    // bitBuffer: the byte currently being read bit by bit.
    // bitCount: bit position within bitBuffer (0-7); 0 means the next read loads a new byte.
    private static byte[] input;
    private static int inputPos;
    private static int bitBuffer;
    private static int bitCount;

    // Output: the decompressed byte array.
    // outPos: current write position within output.
    private static byte[] output;
    private static int outPos;

    // DEFLATE length/distance encoding tables from RFC 1951.
    // lengthExtraBits[i]: number of extra bits for length code (257+i).
    // lengthBase[i]: base length value for length code (257+i).
    // distExtraBits[i]: number of extra bits for distance code i.
    // distBase[i]: base distance value for distance code i.
    // codeLengthOrder: the order in which code-length code lengths are transmitted.
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;

    // Decompresses a GZIP-formatted byte array and returns the decompressed data.
    // Thread-safe (synchronized). Clears internal state on exit.
    @SneakyThrows
    public static final synchronized byte[] inflate(byte[] data) {
        try {
            input = data;

            // Verify GZIP magic number (bytes 0x1f 0x8b, read little-endian).
            int magic = readBits(16);
            if (magic != 35615) {
                throw new IOException("Invalid GZIP format");
            }

            // Verify compression method — must be 8 (DEFLATE).
            int compressionMethod = readBits(8);
            if (compressionMethod != 8) {
                throw new IOException("Invalid GZIP format");
            }

            // Read the flags byte and skip the MTIME (4), XFL (1), and OS (1) fields.
            int flags = readBits(8);
            inputPos += 6;

            // FEXTRA: skip the extra field.
            if ((flags & 4) != 0) {
                int extraLen = readBits(16);
                inputPos += extraLen;
            }

            // FNAME: skip the original file name (null-terminated string).
            if ((flags & 8) != 0) {
                while (input[inputPos++] != 0) {}
            }

            // FCOMMENT: skip the comment (null-terminated string).
            if ((flags & 16) != 0) {
                while (input[inputPos++] != 0) {}
            }

            // FHCRC: skip the 2-byte header CRC.
            if ((flags & 2) != 0) {
                inputPos += 2;
            }

            // Read the raw (uncompressed) size from the last 4 bytes of the stream.
            // Format: [length low 2 bytes][length high 2 bytes] in little-endian.
            int savedPos = inputPos;
            inputPos = input.length - 4;
            int rawSize = readBits(16) | (readBits(16) << 16);
            inputPos = savedPos;

            // A DEFLATE stream expands each input byte to at most 1032 output bytes
            // (a 258-byte match coded in 2 bits), so larger sizes cannot be valid.
            if (rawSize < 0 || rawSize > (long)input.length * 1032L) {
                throw new IOException("Invalid GZIP format");
            }

            // Allocate the output buffer with the raw size.
            output = new byte[rawSize];

            // Initialize the DEFLATE length/distance tables (RFC 1951 section 3.2.5).
            // These define the extra bits and base values for each code.
            lengthExtraBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
            lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
            // Distance codes 0-29.
            distExtraBits = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
            distBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
            // RFC 1951: the order code-length code lengths are stored in a dynamic block.
            codeLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

            // Process DEFLATE blocks until the final block (BFINAL=1) is seen.
            int bfinal;
            do {
                bfinal = readBits(1); // Bit indicating whether this is the last block.
                int btype = readBits(2);  // Block type: 0=stored, 1=fixed Huffman, 2=dynamic Huffman.
                if (btype == 0) {
                    storedBlock();
                } else if (btype == 1) {
                    fixedBlock();
                } else if (btype == 2) {
                    dynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (bfinal == 0);

            return output;
        } finally {
            // Clear all state to free memory and reset for the next use.
            outPos = 0;
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            codeLengthOrder = null;
            distExtraBits = null;
            lengthExtraBits = null;
            output = null;
            input = null;
            distBase = null;
            lengthBase = null;
        }
    }

    // Processes a stored (uncompressed) DEFLATE block.
    // Format: align to byte boundary, read LEN (2 bytes) and NLEN (2 bytes),
    // then copy LEN bytes directly to the output.
    private static void storedBlock() {
        bitCount = 0; // Discard remaining bits to align to a byte boundary.
        int len = readBits(16);   // Byte count of the data that follows.
        readBits(16);             // Complement of LEN (ignored).
        System.arraycopy(input, inputPos, output, outPos, len);
        inputPos += len;
        outPos += len;
    }

    // Processes a fixed Huffman DEFLATE block (BTYPE=01).
    // Uses predefined code lengths from RFC 1951 section 3.2.6.
    private static void fixedBlock() {
        // Build the fixed Huffman table for literals and lengths (codes 0-287).
        byte[] codeLengths = new byte[288];
        int i = 0;
        while (i < 144) { codeLengths[i++] = 8; } // Codes 0-143: 8 bits.
        while (i < 256) { codeLengths[i++] = 9; } // Codes 144-255: 9 bits.
        while (i < 280) { codeLengths[i++] = 7; } // Codes 256-279: 7 bits.
        while (i < 288) { codeLengths[i++] = 8; } // Codes 280-287: 8 bits.
        int[] litLenTable = buildHuffmanTable(codeLengths, 287);

        // Build the fixed Huffman table for distances (all 32 codes, 5 bits each).
        byte[] distLengths = new byte[32];
        for (int j = 0; j < distLengths.length; j++) {
            distLengths[j] = 5;
        }

        int[] distTable = buildHuffmanTable(distLengths, 31);
        inflateBlock(litLenTable, distTable);
    }

    // Processes a dynamic Huffman DEFLATE block (BTYPE=10).
    // First reads the code-length alphabet, then uses it to read literal/length and distance code lengths.
    private static void dynamicBlock() {
        int hlit = readBits(5) + 257;  // Number of literal/length codes (257-288).
        int hdist = readBits(5) + 1;   // Number of distance codes (1-32).
        int hclen = readBits(4) + 4;   // Number of code-length codes (4-19).

        // Read the code-length code lengths in the order specified by codeLengthOrder.
        byte[] codeLenLengths = new byte[19];
        for (int i = 0; i < hclen; i++) {
            codeLenLengths[codeLengthOrder[i]] = (byte)readBits(3);
        }

        // Build the Huffman table for decoding code-length codes.
        int[] codeLenTable = buildHuffmanTable(codeLenLengths, 18);

        // The literal/length and distance code lengths are one sequence: a repeat may run from
        // the one into the other.
        byte[] allLengths = readCodeLengths(codeLenTable, hlit + hdist);
        byte[] litLenLengths = new byte[hlit];
        System.arraycopy(allLengths, 0, litLenLengths, 0, hlit);
        int[] litLenTable = buildHuffmanTable(litLenLengths, hlit - 1);

        byte[] distLengths = new byte[hdist];
        System.arraycopy(allLengths, hlit, distLengths, 0, hdist);
        int[] distTable = buildHuffmanTable(distLengths, hdist - 1);

        inflateBlock(litLenTable, distTable);
    }

    // Decodes Huffman-encoded data and copies it to the output.
    // symbol == 256 is the end-of-block code. Symbols 0-255 are literal bytes.
    // Symbols 257-285 encode back-references (length + distance pairs).
    private static void inflateBlock(int[] litLenTable, int[] distTable) {
        int symbol = 0;
        int extraBits = 0;

        while ((symbol = decodeSymbol(litLenTable)) != 256) {
            if (symbol > 256) {
                // Length/distance pair: symbol 257+ encodes a back-reference.

                // Decode the match length.
                int lengthCode = symbol - 257;
                int matchLength = lengthBase[lengthCode];
                extraBits = lengthExtraBits[lengthCode];
                if (extraBits > 0) {
                    matchLength += readBits(extraBits);
                }

                // Decode the match distance.
                int distSymbol = decodeSymbol(distTable);
                int matchDistance = distBase[distSymbol];
                extraBits = distExtraBits[distSymbol];
                if (extraBits > 0) {
                    matchDistance += readBits(extraBits);
                }

                // Copy matchLength bytes from distance bytes back in the output.
                int copyFrom = outPos - matchDistance;
                for (int i = 0; i < matchLength; i++) {
                    output[outPos++] = output[copyFrom + i];
                }
            } else {
                // Literal byte: symbol 0-255 is a direct byte value.
                output[outPos++] = (byte)symbol;
            }
        }
    }

    // Reads the next `numBits` bits from the input stream in little-endian bit order.
    // Returns the value with those bits, masked to the correct width.
    private static int readBits(int numBits) {
        int value;
        if (bitCount == 0) {
            // At a byte boundary — load the next byte.
            bitBuffer = input[inputPos++] & 0xff;
            value = bitBuffer;
        } else {
            // Shift the current bit buffer right to reveal unread bits.
            value = bitBuffer >> bitCount;
        }

        // Load extra bytes as needed until we have enough bits.
        for (int shift = 8 - bitCount; shift < numBits; shift += 8) {
            bitBuffer = input[inputPos++] & 0xff;
            value |= bitBuffer << shift;
        }

        bitCount = bitCount + numBits & 7; // Advance the bit position within the current byte.
        return value & (1 << numBits) - 1; // Mask to the requested number of bits.
    }

    // Decodes a single Huffman-coded symbol by walking the Huffman tree bit by bit.
    // Each internal node holds its left child index (0-bit) in the high 16 bits
    // and its right child index (1-bit) in the low 16 bits. Leaves are (value | 0x80000000).
    private static int decodeSymbol(int[] huffTable) {
        int node = huffTable[0]; // Start at the root node.
        while (node >= 0) {
            if (bitCount == 0) {
                // At a byte boundary — load the next byte.
                bitBuffer = input[inputPos++] & 0xff;
            }
            // Navigate left if the current bit is 0, right if it is 1.
            int bit = bitBuffer & 1 << bitCount;
            if (bit == 0) {
                // Left child is stored in the high 16 bits of the current node.
                node = huffTable[node >> 16];
            } else {
                // Right child is stored in the low 16 bits of the current node.
                node = huffTable[node & 0xffff];
            }
            bitCount = bitCount + 1 & 7;
        }
        // When a leaf is reached (top bit set), mask off the flag to get the symbol.
        return node & 0xffff;
    }

    // Builds a Huffman decoding table from an array of code bit-lengths.
    // The table format: each int represents a tree node.
    //   - If int[i] >= 0: internal node with left child at (int[i] >> 16),
    //     right child at (int[i] & 0xffff).
    //   - If int[i] < 0: leaf node containing symbol = (int[i] & 0xffff).
    // maxSymbol is the maximum symbol index (array sized for maxSymbol<<1 + 16 entries).
    private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
        // Step 1: Count how many codes exist at each bit-length.
        int[] blCount = new int[17];
        for (int i = 0; i < codeLengths.length; i++) {
            blCount[codeLengths[i]]++;
        }
        blCount[0] = 0; // Zero-length means no code for that symbol.

        // Step 2: Compute the numerical value of the smallest code for each bit length.
        int[] nextCode = new int[17];
        int code = 0;
        for (int bits = 1; bits <= 16; bits++) {
            nextCode[bits] = code = (code + blCount[bits - 1]) << 1;
        }

        // Step 3: Assign codes to symbols and build the decoding tree.
        // The table allocates 2 entries per symbol plus 16 extra.
        int[] huffTable = new int[(maxSymbol << 1) + 16];
        int nextFreeSlot = 1; // Next available slot in the table.

        for (int sym = 0; sym <= maxSymbol; sym++) {
            int len = codeLengths[sym];
            if (len == 0) {
                continue; // No code for this symbol.
            }
            // Get the next code value for this bit-length.
            int codeVal = nextCode[len]++;
            // Traverse/build the tree from the root (slot 0) following the code bits from MSB.
            int node = 0;
            for (int bitIdx = len - 1; bitIdx >= 0; bitIdx--) {
                int bit = codeVal & 1 << bitIdx;
                if (bit == 0) {
                    // 0-bit: go to the left child (high 16 bits of the node).
                    int leftChild = huffTable[node] >> 16;
                    if (leftChild == 0) {
                        // No left child yet — create one pointing to nextFreeSlot.
                        huffTable[node] |= nextFreeSlot << 16;
                        leftChild = nextFreeSlot;
                        ++nextFreeSlot;
                    }
                    node = leftChild;
                } else {
                    // 1-bit: go to the right child (low 16 bits of the node).
                    int rightChild = huffTable[node] & 0xffff;
                    if (rightChild == 0) {
                        // No right child yet — create one pointing to nextFreeSlot.
                        huffTable[node] |= nextFreeSlot;
                        rightChild = nextFreeSlot;
                        ++nextFreeSlot;
                    }
                    node = rightChild;
                }
            }
            // Mark this leaf node with the negative symbol value.
            huffTable[node] = sym | 0x80000000;
        }

        return huffTable;
    }

    // Reads `count` code lengths from the input using the code-length Huffman table.
    // Symbols 16, 17, 18 are run-length codes for repeating lengths.
    // Symbols 0-15 are direct code lengths.
    private static byte[] readCodeLengths(int[] huffTable, int count) {
        byte[] codeLengths = new byte[count];
        int symbol = 0;      // Current decoded symbol.
        int prevLength = 0;  // Previous code length (for repeat run).

        for (int i = 0; i < count; ) {
            symbol = decodeSymbol(huffTable);
            if (symbol >= 16) {
                // RLE codes: repeat the previous (or zero) length.
                int repeatCount = 0;

                if (symbol == 16) {
                    // Code 16: repeat previous length 3-6 times (2 extra bits).
                    repeatCount = 3 + readBits(2);
                    symbol = prevLength;
                } else if (symbol == 17) {
                    // Code 17: repeat zero 3-10 times (3 extra bits).
                    repeatCount = 3 + readBits(3);
                    symbol = 0;
                } else {
                    // Code 18: repeat zero 11-138 times (7 extra bits).
                    repeatCount = 11 + readBits(7);
                    symbol = 0;
                }

                // Write the repeated length `repeatCount` times.
                while (repeatCount-- > 0) {
                    codeLengths[i++] = (byte)symbol;
                }
            } else if (symbol != 0) {
                // Direct code length 1-15.
                codeLengths[i++] = (byte)symbol;
            } else {
                // Code 0: no code (length 0), just advance the index.
                i++;
            }
            prevLength = symbol;
        }

        return codeLengths;
    }
}
