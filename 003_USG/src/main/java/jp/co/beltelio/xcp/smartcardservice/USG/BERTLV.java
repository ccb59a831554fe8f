/*
 * Parses and builds single BER-TLV elements, each made of a tag, a length and a value. The parsing
 * constructors read from a stream in a fixed order: tag first, then length, then exactly that many
 * value bytes. This lets one stream be walked element by element, which is how findTLVByTag works.
 * toBytes reverses the process through getTagValue and getLengthValue. Malformed or truncated
 * input is reported as BERTLVException.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BERTLV
{
    /**
     * The tag holds its raw bytes packed big-endian into an int, not a decoded tag number; for
     * example, bytes 9F 38 are stored as 0x9F38.
     */
    private final int tag;

    private final byte[] value;

    /**
     * Source stream; only the parsing constructors set it, and the (tag, value) constructor leaves
     * it null because it never reads.
     */
    private InputStream is;

    public BERTLV(byte[] tlv) throws BERTLVException
    {
        this(new ByteArrayInputStream(tlv));

    }

    /**
     * Consumes exactly one element and leaves the stream at the start of the next one. The two
     * assignments must stay in this order because each helper reads the bytes that follow the
     * previous one.
     */
    public BERTLV(InputStream is) throws BERTLVException
    {
        this.is = is;
        tag = getByteTag();
        value = readValue(getByteLength());
    }

    private int getByteTag() throws BERTLVException
    {
        int t = next();

        // When the low five bits are all set, more tag bytes follow; for example, 0x9F continues,
        // while 0x6F is a complete tag.
        if ((t & 0x1f) == 0x1f)
            t = getTagId(t);

        return t;
    }

    private int getTagId(int tagId) throws BERTLVException
    {
        // Each following byte is appended below the earlier ones, and a byte with bit 7 clear ends
        // the tag, so 9F 38 yields 0x9F38 after one pass. A tag of more than four bytes overflows
        // the int.
        for (int b = next(); !isEndOfStream(b); b = next())
        {
            tagId = tagId * 256 + (b & 0xff);

            if ((b & 0x80) == 0) break;
        }

        return tagId;
    }

    private boolean isEndOfStream(int b)
    {
        if (b == -1) return true;
        return false;
    }

    private byte[] readValue(int length) throws BERTLVException
    {
        byte[] bytes = new byte[length];

        // A zero length skips the read and returns an empty array.
        if (length!=0)
        {
            try
            {
                // A single read call must deliver every value byte; if it returns fewer, a length
                // error is thrown.
                if (is.read(bytes) != length)
                    throw new BERTLVException("length error");
            }
            catch (IOException e)
            {
                throw new BERTLVException(e);
            }
        }
        return bytes;
    }

    private int next() throws BERTLVException
    {
        int b;
        try
        {
            b = is.read();
            // Reaching end of stream in the middle of an element is an error, so callers never
            // receive -1.
            if (b == -1) throw new BERTLVException("data not found.");
        }
        catch (IOException e)
        {
            throw new BERTLVException(e);
        }
        return b;
    }

    private int getByteLength() throws BERTLVException
    {
        int b = next();
        // Short form: when bit 7 is clear, the byte itself is the length, from 0 to 127.
        if ((b & 0x80) == 0)
            return b & 0xff;

        // Long form: the low seven bits give how many length bytes follow, and only 1 to 3 are
        // accepted, so the largest length read is 0xFFFFFF.
        if ((b & 0x7f) > 3) throw new BERTLVException("data length too large.");

        // Builds the length big-endian; for example, 82 01 00 starts with 0x01 and then becomes
        // 0x01*256+0x00 = 256.
        int length = next() & 0xff;
        for (int i = 1; i < (b & 0x7f & 0xff); i++)
            length = (length * 256) + (next() & 0xff);

        return length;
    }

    /**
     * Builds an element directly from its parts; the array is stored as given and is the same one
     * getValue returns.
     */
    public BERTLV(int tag, byte value[])
    {
        this.tag = tag;
        this.value = value;
    }

    public int getTag()
    {
        return tag;
    }

    public int getLength()
    {
        // The length comes from the value array, so the encoded length always matches the value.
        return value.length;
    }

    public byte[] getValue()
    {
        return value;
    }

    public byte[] toBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            // Writes tag, then length, then value, the same order in which the parser reads them.
            baos.write(getTagValue());
            baos.write(getLengthValue());
            baos.write(value);
        }
        catch (IOException e)
        {
            // ByteArrayOutputStream writes to memory, so any IOException is rethrown as an
            // unchecked exception.
            throw new jp.co.beltelio.xcp.java.lang.IllegalStateException(e);
        }
        return baos.toByteArray();
    }

    public byte[] getLengthValue()
    {
        int length = getLength();
        // Lengths 0 to 126 use one byte. From 127 upward the long form is used, where a prefix of
        // 0x81 to 0x84 gives the count of length bytes that follow, chosen from the highest
        // nonzero byte. For example, 127 gives 81 7F and 300 gives 82 01 2C.
        if (length < 127)
            return new byte[] {(byte) length};
        
        else if ((length & 0xff000000) != 0)
        {
            return new byte[] {(byte) 0x84,
                    (byte) ((length & 0xff000000) >>> 24),
                    (byte) ((length & 0x00ff0000) >>> 16),
                    (byte) ((length & 0x0000ff00) >>> 8),
                    (byte) ((length & 0x000000ff) >>> 0)};
        }
        else if ((length & 0x00ff0000) != 0)
        {
            return new byte[] {(byte) 0x83,
                    (byte) ((length & 0x00ff0000) >>> 16),
                    (byte) ((length & 0x0000ff00) >>> 8),
                    (byte) ((length & 0x000000ff) >>> 0)};
        }
        else if ((length & 0x0000ff00) != 0)
        {
            return new byte[] {(byte) 0x82,
                    (byte) ((length & 0x0000ff00) >>> 8),
                    (byte) ((length & 0x000000ff) >>> 0)};
        }
        else
        {
            return new byte[] {(byte) 0x81,
                    (byte) ((length & 0x000000ff) >>> 0)};
        }
    }

    public byte[] getTagValue()
    {
        return tagToByteArray(this.tag);
    }

    /**
     * Reads the top-level elements of data in sequence and returns the first one whose tag
     * matches, or null if none does; it does not search inside values.
     */
    public static BERTLV findTLVByTag(byte[] data, int tag)
            throws BERTLVException
    {
        return findTLVByTag(new ByteArrayInputStream(data), tag);
    }


    static BERTLV findTLVByTag(ByteArrayInputStream in, int tag)
            throws BERTLVException
    {
        // An exhausted stream ends the search with null, which is also the result for empty data.
        if (in.available() == 0) return null;
        try
        {
            // Parsing moves the stream past this element, so the recursive call resumes at the
            // next one; each element examined adds one stack frame.
            BERTLV tlv = new BERTLV(in);
            if (tlv.getTag() == tag)
                return tlv;
            else
                return findTLVByTag(in, tag);
        }
        catch (BERTLVException e)
        {
            // A truncated or malformed element anywhere before a match makes the whole search fail
            // rather than return null.
            throw new BERTLVException(e);
        }
    }

    public static boolean doesExist(byte[] data, int tag)
            throws BERTLVException
    {
        return findTLVByTag(data, tag) != null;
    }

    /**
     * Emits the packed tag without leading zero bytes; for example, 0x9F38 gives 9F 38, and tag 0
     * still gives a single 00 byte.
     */
    public static byte[] tagToByteArray(int tag)
    {
        if ((tag & 0xff000000) != 0)
        {
            return new byte[] {(byte) ((tag & 0xff000000) >>> 24),
                    (byte) ((tag & 0x00ff0000) >>> 16),
                    (byte) ((tag & 0x0000ff00) >>> 8),
                    (byte) ((tag & 0x000000ff) >>> 0)};
        }
        else if ((tag & 0x00ff0000) != 0)
        {
            return new byte[] {(byte) ((tag & 0x00ff0000) >>> 16),
                    (byte) ((tag & 0x0000ff00) >>> 8),
                    (byte) ((tag & 0x000000ff) >>> 0)};
        }
        else if ((tag & 0x0000ff00) != 0)
        {
            return new byte[] {(byte) ((tag & 0x0000ff00) >>> 8),
                    (byte) ((tag & 0x000000ff) >>> 0)};
        }
        else
        {
            return new byte[] {(byte) ((tag & 0x000000ff) >>> 0)};
        }
    }
}
