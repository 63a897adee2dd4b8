/*
 * Decodes a tagged binary dictionary header into plain fields and entry tables, all while the
 * constructor runs. The constructor sets defaults, then a ParseHandler hands the bytes to a
 * TagParser, which calls back startTag, value, data and endTag. The handler tracks nesting depth
 * and a state byte to decide where each value belongs. Depth one is a single root tag whose values
 * are header fields. Depth two holds raw index and string sections or four tables, and depth three
 * holds the entries of those tables. Getters then only read what was stored, and a layout that
 * startTag or parse rejects makes the constructor throw InflateException.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.IntRef;
import com.fenlerel.util.debug.Assertions;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.InflateException;
import com.fenlerel.parser.TagHandler;
import com.fenlerel.parser.TagParser;

import java.io.UnsupportedEncodingException;

/**
 * All fields are private and are written only by the constructor and its nested handler, so an
 * instance is complete once construction returns.
 */
public class DictionaryData
{
    /**
     * One table entry: data is a copy of tag 12's bytes, and offset and length are the values of
     * tags 10 and 11. Any of these tags that is absent leaves its field at the Java default, null
     * or 0.
     */
    public static class Block
    {
        public byte[] data;
        public int offset;
        public int length;
    }

    // Tag descriptors, indexed by tag id.
    protected static final TagParser.TagInfo[] TYPE_TABLE =
    {
        new TagParser.TagInfo(0, 0),
        new TagParser.TagInfo(1, 1),
        new TagParser.TagInfo(2, 0),
        new TagParser.TagInfo(3, 0),
        new TagParser.TagInfo(4, 1),
        new TagParser.TagInfo(5, 1),
        new TagParser.TagInfo(6, 1),
        new TagParser.TagInfo(7, 0),
        new TagParser.TagInfo(8, 1),
        new TagParser.TagInfo(9, 0),
        new TagParser.TagInfo(10, 1),
        new TagParser.TagInfo(11, 1),
        new TagParser.TagInfo(12, 1),
        new TagParser.TagInfo(13, 1),
        new TagParser.TagInfo(14, 1),
        new TagParser.TagInfo(15, 1),
        new TagParser.TagInfo(16, 1),
        new TagParser.TagInfo(17, 1),
        new TagParser.TagInfo(18, 1),
        new TagParser.TagInfo(19, 1),
        new TagParser.TagInfo(20, 1),
        new TagParser.TagInfo(21, 0),
        new TagParser.TagInfo(22, 0),
        new TagParser.TagInfo(23, 1),
        new TagParser.TagInfo(24, 1),
        new TagParser.TagInfo(25, 1),
        new TagParser.TagInfo(26, 1),
        new TagParser.TagInfo(27, 0),
        new TagParser.TagInfo(28, 1),
        new TagParser.TagInfo(29, 1),
        new TagParser.TagInfo(30, 1),
    };

    /**
     * The class is inner, not static, so the callbacks write straight into the enclosing
     * DictionaryData; the constructor creates one instance and uses it for one parse.
     */
    protected class ParseHandler implements TagHandler
    {
        /**
         * Table and entry states come in pairs: a table state at depth 2 becomes its entry state
         * when tag 9 opens at depth 3, and endTag moves it back. STATE_NONE only holds before the
         * root tag opens.
         */
        protected static final byte STATE_NONE = 0;
        protected static final byte STATE_DICTIONARY = 1;
        protected static final byte STATE_INDEXDATA = 2;
        protected static final byte STATE_STRINGDATA = 3;
        protected static final byte STATE_HEADWORDTABLE = 4;
        protected static final byte STATE_HEADWORDENTRY = 5;
        protected static final byte STATE_TRANSLATIONTABLE = 6;
        protected static final byte STATE_TRANSLATIONENTRY = 7;
        protected static final byte STATE_SYNONYMTABLE = 8;
        protected static final byte STATE_SYNONYMENTRY = 9;
        protected static final byte STATE_EXAMPLETABLE = 10;
        protected static final byte STATE_EXAMPLEENTRY = 11;

        protected byte state;
        /**
         * Slot being filled in the current table; reset to 0 when a table opens and advanced each
         * time an entry closes, so the first entry fills slot 0, the second slot 1, and so on.
         */
        private int entryIndex;
        /**
         * Chunks of the open raw section gathered by data; endTag hands them to indexData or
         * stringData when the section closes.
         */
        private byte[] buffer;
        /**
         * Number of tags currently open: 1 inside the root, 2 inside a section or table, 3 inside
         * an entry.
         */
        private int depth;

        /**
         * Ids at or past the end of TYPE_TABLE yield null; ids 0 to 30 map to the entry built with
         * the same id.
         */
        @Override
        public TagParser.TagInfo getTagInfo(int tag)
        {
            return (tag >= TYPE_TABLE.length) ? null : TYPE_TABLE[tag];
        }

        /**
         * Routes a tag's value by the current depth and state; values in any other combination,
         * including anything deeper than an entry or inside an unknown section, are dropped.
         */
        @Override
        public void value(int tag, byte[] value, int start, int count)
        {
            // Header fields of the root tag. Ids that act as section, table or entry tags
            // elsewhere only reach a bare break here.
            if ((this.depth == 1) && (this.state == STATE_DICTIONARY))
            {
                switch (tag)
                {
                    case 1:
                        // Each header string may be set once; a second occurrence fails the
                        // assertion.
                        Assertions.assertTrue(DictionaryData.this.title == null);
                        try
                        {
                            DictionaryData.this.title = new String(value, start, count, "utf-8");
                            break;
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            // UnsupportedEncodingException is checked and value declares no throws
                            // clause, so it is rethrown as an unchecked exception.
                            throw new IllegalArgumentException(ex.toString());
                        }

                    case 2:

                    case 3:
                        break;

                    case 4:
                        // Single-byte fields must carry exactly one byte.
                        Assertions.assertTrue(count == 1);
                        DictionaryData.this.encoding = value[start];
                        break;

                    case 5:
                        Assertions.assertTrue(count == 1);
                        DictionaryData.this.caseFolding = value[start];
                        break;

                    case 6:
                        Assertions.assertTrue(count == 1);
                        DictionaryData.this.sortMode = value[start];
                        break;

                    case 7:

                    case 8:

                    case 9:

                    case 10:

                    case 11:

                    case 12:
                        break;

                    case 13:
                        // Numeric fields go through readBigEndian, so each holds at most two bytes
                        // and ranges from 0 to 65535.
                        DictionaryData.this.pageCount = readBigEndian(value, start, count);
                        break;

                    case 14:
                        DictionaryData.this.indexCount = readBigEndian(value, start, count);
                        break;

                    case 15:
                        Assertions.assertTrue(DictionaryData.this.language == null);
                        try
                        {
                            DictionaryData.this.language = new String(value, start, count, "ASCII");
                            break;
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            throw new IllegalArgumentException(ex.toString());
                        }

                    case 16:
                        // Tags 16 and 17 replace the 0xffff defaults that readFirstRange treats as
                        // unset.
                        DictionaryData.this.firstOffset = readBigEndian(value, start, count);
                        break;

                    case 17:
                        DictionaryData.this.lastOffset = readBigEndian(value, start, count);
                        break;

                    case 18:
                        Assertions.assertTrue(DictionaryData.this.name == null);
                        try
                        {
                            DictionaryData.this.name = new String(value, start, count, "ASCII");
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            throw new IllegalArgumentException(ex.toString());
                        }

                        break;

                    case 19:
                        Assertions.assertTrue(DictionaryData.this.copyright == null);
                        try
                        {
                            DictionaryData.this.copyright = new String(value, start, count, "ASCII");
                            break;
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            throw new IllegalArgumentException(ex.toString());
                        }

                    case 20:
                        // Any nonzero value counts as true; a zero-length value reads as 0 and so
                        // gives false.
                        DictionaryData.this.caseSensitive = (readBigEndian(value, start, count) != 0);
                        break;

                    case 21:

                    case 22:
                        break;

                    case 23:
                        DictionaryData.this.maxLength = readBigEndian(value, start, count);
                        break;

                    case 24:
                        // Kept whole here; splitPosition divides it by 100 when it is read.
                        DictionaryData.this.packedPosition = readBigEndian(value, start, count);
                        break;

                    case 25:
                        Assertions.assertTrue(count == 1);
                        DictionaryData.this.tagType = value[start];
                        break;

                    case 26:
                        Assertions.assertTrue(count == 1);
                        DictionaryData.this.tagFlags = value[start];
                        break;

                    case 27:
                        break;

                    case 28:
                        // Tags 28 and 29 feed readSecondRange in the same way that tags 16 and 17
                        // feed readFirstRange.
                        DictionaryData.this.altStart = readBigEndian(value, start, count);
                        break;

                    case 29:
                        DictionaryData.this.altEnd = readBigEndian(value, start, count);
                        break;

                    case 30:
                        Assertions.assertTrue(DictionaryData.this.payload == null);
                        // Copies exactly count bytes out of the parser's array, so the payload is
                        // sized to the value alone.
                        DictionaryData.this.payload = new byte[count];
                        System.arraycopy(value, start, DictionaryData.this.payload, 0, count);
                        break;

                    default:
                        break;
                }
            }
            else if ((this.depth == 2) && (this.state == STATE_HEADWORDTABLE))
            {
                // Tag 8 inside a table gives its entry count. The array is created at once with an
                // empty Block in every slot, so later entry values can set fields directly.
                if (8 == tag)
                {
                    Assertions.assertTrue(DictionaryData.this.headwords == null);
                    DictionaryData.this.headwords = new Block[readBigEndian(value, start, count)];
                    // Fills the slots from the end down; the result is the same as the forward
                    // loops used for the other tables.
                    for (int i = DictionaryData.this.headwords.length; (i != 0); --i)
                    {
                        DictionaryData.this.headwords[(i - 1)] = new Block();
                    }
                }
            }
            else if ((2 == this.depth) && (STATE_TRANSLATIONTABLE == this.state))
            {
                if (8 == tag)
                {
                    Assertions.assertTrue(DictionaryData.this.translations == null);
                    DictionaryData.this.translations = new Block[readBigEndian(value, start, count)];
                    for (int i = 0; (i < DictionaryData.this.translations.length); i++)
                    {
                        DictionaryData.this.translations[i] = new Block();
                    }
                }
            }
            else if ((2 == this.depth) && (STATE_EXAMPLETABLE == this.state))
            {
                if (8 == tag)
                {
                    Assertions.assertTrue(DictionaryData.this.rootBlocks == null);
                    // The table opened by tag 27 fills rootBlocks, which getExamples returns.
                    DictionaryData.this.rootBlocks = new Block[readBigEndian(value, start, count)];
                    for (int i = 0; (i < DictionaryData.this.rootBlocks.length); i++)
                    {
                        DictionaryData.this.rootBlocks[i] = new Block();
                    }
                }
            }
            else if ((2 == this.depth) && (STATE_SYNONYMTABLE == this.state))
            {
                if (8 == tag)
                {

                    Assertions.assertTrue(DictionaryData.this.synonyms == null);
                    DictionaryData.this.synonyms = new Block[readBigEndian(value, start, count)];
                    for (int i = 0; (i < DictionaryData.this.synonyms.length); i++)
                    {
                        DictionaryData.this.synonyms[i] = new Block();
                    }
                }
            }
            else if ((this.depth == 3) && (this.state == STATE_HEADWORDENTRY))
            {
                // Entry values need the table's tag 8 to have come first, so that the array
                // exists, and entryIndex must be below that count.
                switch (tag)
                {
                    case 10:
                        int offset = readBigEndian(value, start, count);
                        DictionaryData.this.headwords[entryIndex].offset = offset;
                        break;

                    case 11:
                        int length = readBigEndian(value, start, count);
                        DictionaryData.this.headwords[entryIndex].length = length;
                        break;

                    case 12:
                        // A headword's data may be set once per entry.
                        Assertions.assertTrue(DictionaryData.this.headwords[entryIndex].data == null);
                        DictionaryData.this.headwords[entryIndex].data = new byte[count];
                        System.arraycopy(value, start, DictionaryData.this.headwords[entryIndex].data, 0, count);
                        break;

                    default:
                        break;
                }
            }
            else if ((3 == this.depth) && (STATE_TRANSLATIONENTRY == this.state))
            {
                switch (tag)
                {
                    case 10:
                        int offset = readBigEndian(value, start, count);
                        DictionaryData.this.translations[entryIndex].offset = offset;
                        break;

                    case 11:
                        int length = readBigEndian(value, start, count);
                        DictionaryData.this.translations[entryIndex].length = length;
                        break;

                    case 12:
                        DictionaryData.this.translations[entryIndex].data = new byte[count];
                        System.arraycopy(value, start, DictionaryData.this.translations[entryIndex].data, 0, count);
                        break;
                }
            }
            else if ((3 == this.depth) && (STATE_EXAMPLEENTRY == this.state))
            {
                switch (tag)
                {
                    case 10:
                        int offset = readBigEndian(value, start, count);
                        DictionaryData.this.rootBlocks[entryIndex].offset = offset;
                        break;

                    case 11:
                        int length = readBigEndian(value, start, count);
                        DictionaryData.this.rootBlocks[entryIndex].length = length;
                        break;

                    case 12:
                        DictionaryData.this.rootBlocks[entryIndex].data = new byte[count];
                        System.arraycopy(value, start, DictionaryData.this.rootBlocks[entryIndex].data, 0, count);
                        break;
                }
            }
            else if ((3 == this.depth) && (STATE_SYNONYMENTRY == this.state))
            {
                switch (tag)
                {
                    case 10:
                        DictionaryData.this.synonyms[entryIndex].offset = readBigEndian(value, start, count);
                        break;

                    case 11:
                        DictionaryData.this.synonyms[entryIndex].length = readBigEndian(value, start, count);
                        break;

                    case 12:
                        DictionaryData.this.synonyms[entryIndex].data = new byte[count];
                        System.arraycopy(value, start, DictionaryData.this.synonyms[entryIndex].data, 0, count);
                        break;
                }
            }
        }

        void parse(byte[] data)
        {
            // Resets the handler so each parse starts with no open tags and no gathered bytes.
            this.state = STATE_NONE;
            this.depth = 0;
            this.buffer = null;
            TagParser parser = new TagParser();
            parser.setHandler(this);
            try
            {
                // A true result from TagParser.parse is treated as failure.
                if (parser.parse(data))
                {
                    throw new InflateException();
                }
                // Ending in any state other than STATE_DICTIONARY means the root tag never opened;
                // for example, input with no tags leaves STATE_NONE.
                if (this.state != STATE_DICTIONARY)
                {
                    throw new InflateException();
                }
            }
            catch (WrappedException ex)
            {
                // startTag reports bad structure by throwing a WrappedException; rethrow restores
                // the wrapped exception, so the caller receives the InflateException itself.
                try
                {
                    ex.rethrow();
                }
                catch (InflateException ix)
                {
                    throw ix;
                }
                catch (DictionaryException dx)
                {
                    // Only InflateException is expected inside the wrapper here.
                    Assertions.assertTrue(false);
                }
            }
            // Drops any bytes gathered for a section that never closed.
            this.buffer = null;
        }

        @Override
        public void startTag(int tag)
        {
            // Depth is raised first, so the switch sees the depth of the tag being opened.
            this.depth += 1;
            switch (this.depth)
            {
                case 1:
                    switch (tag)
                    {
                        // The root must be tag 0; any other top-level tag aborts the parse.
                        case 0:
                            this.state = STATE_DICTIONARY;
                            break;

                        default:
                            throw new WrappedException(new InflateException());
                    }

                    break;

                case 2:
                    // Unknown tags at depth 2 leave the state at STATE_DICTIONARY, so their values
                    // and data are ignored.
                    switch (tag)
                    {
                        case 2:
                            this.state = STATE_INDEXDATA;
                            break;

                        case 3:
                            this.state = STATE_STRINGDATA;
                            break;

                        // Opening a table resets entryIndex, so its first entry fills slot 0.
                        case 7:
                            this.entryIndex = 0;
                            this.state = STATE_HEADWORDTABLE;
                            break;

                        case 21:
                            this.entryIndex = 0;
                            this.state = STATE_TRANSLATIONTABLE;
                            break;

                        case 27:
                            this.entryIndex = 0;
                            this.state = STATE_EXAMPLETABLE;
                            break;

                        case 22:
                            this.entryIndex = 0;
                            this.state = STATE_SYNONYMTABLE;
                            break;
                    }

                    break;

                case 3:
                    switch (tag)
                    {
                        // Tag 9 opens an entry and is only allowed directly inside one of the four
                        // tables.
                        case 9:
                            switch (this.state)
                            {
                                case STATE_HEADWORDTABLE:
                                    this.state = STATE_HEADWORDENTRY;
                                    break;
                                case STATE_TRANSLATIONTABLE:
                                    this.state = STATE_TRANSLATIONENTRY;
                                    break;
                                case STATE_EXAMPLETABLE:
                                    this.state = STATE_EXAMPLEENTRY;
                                    break;
                                case STATE_SYNONYMTABLE:
                                    this.state = STATE_SYNONYMENTRY;
                                    break;
                                default:
                                    Assertions.assertTrue(false);
                                    break;
                            }

                            break;

                        // Raw section tags 2 and 3 are rejected at depth 3. Other depth-3 tags
                        // keep the table state, so their values are dropped.
                        case 2:

                        case 3:
                            throw new WrappedException(new InflateException());
                    }

                    break;
            }
        }

        @Override
        public void endTag(int tag)
        {
            // Depth is lowered first, so the switch sees the parent's depth: 1 when a section or
            // table closes, 2 when an entry closes. Closing the root reaches 0 and leaves the
            // state at STATE_DICTIONARY, which parse checks.
            this.depth -= 1;
            switch (this.depth)
            {
                case 1:
                    switch (this.state)
                    {
                        // A closed raw section hands over the whole gathered buffer, which stays
                        // null if no data chunk came.
                        case STATE_INDEXDATA:
                            Assertions.assertTrue(DictionaryData.this.indexData == null);
                            DictionaryData.this.indexData = this.buffer;
                            this.buffer = null;

                            break;

                        case STATE_STRINGDATA:
                            Assertions.assertTrue(DictionaryData.this.stringData == null);
                            DictionaryData.this.stringData = this.buffer;
                            this.buffer = null;
                            break;
                    }

                    // Every depth-2 tag, known or not, returns the state to the root once it
                    // closes.
                    this.state = STATE_DICTIONARY;
                    break;
                case 2:
                    switch (this.state)
                    {
                        // Closing an entry advances entryIndex; after the third headword entry
                        // closes, for example, it is 3.
                        case STATE_HEADWORDENTRY:
                            this.state = STATE_HEADWORDTABLE;
                            this.entryIndex++;
                            break;
                        case STATE_TRANSLATIONENTRY:
                            this.state = STATE_TRANSLATIONTABLE;
                            this.entryIndex++;
                            break;
                        case STATE_EXAMPLEENTRY:
                            this.state = STATE_EXAMPLETABLE;
                            this.entryIndex++;
                            break;
                        case STATE_SYNONYMENTRY:
                            this.state = STATE_SYNONYMTABLE;
                            this.entryIndex++;
                            break;
                        default:
                            break;
                    }

                    break;
            }
        }

        @Override
        public void data(byte[] buffer, int start, int length)
        {
            // Only the raw index and string sections keep data; chunks that arrive in any other
            // state are dropped.
            switch (this.state)
            {
                case STATE_INDEXDATA:
                case STATE_STRINGDATA:
                    {
                        // Raw data may arrive in several chunks; append to what was collected so far.
                        int prevLength = (this.buffer == null) ? 0 : this.buffer.length;
                        // Each chunk reallocates the buffer. For example, 3 bytes then 2 bytes
                        // give a 5-byte buffer with the first chunk's bytes at the front.
                        byte[] newBuf = new byte[prevLength + length];
                        if (prevLength != 0)
                        {
                            System.arraycopy(this.buffer, 0, newBuf, 0, prevLength);
                        }
                        System.arraycopy(buffer, start, newBuf, prevLength, length);
                        this.buffer = newBuf;
                        break;
                    }
            }
        }
    }

    /**
     * Header values filled by ParseHandler; tags that never appear leave the defaults set in the
     * constructor.
     */
    private String title;
    private String copyright;
    private String language;
    private String name;
    private byte encoding;
    private byte caseFolding;
    private byte sortMode;
    private byte tagType;
    private byte tagFlags;
    private Block[] headwords;
    private Block[] synonyms;
    private Block[] translations;
    private Block[] rootBlocks;
    private int indexCount;
    private byte[] indexData;
    private byte[] stringData;
    private int pageCount;
    private int maxLength;
    private byte[] payload;
    private int firstOffset;
    private int lastOffset;
    private int altStart;
    private int altEnd;
    private boolean caseSensitive;
    private int packedPosition;

    /**
     * Sets every default before parsing, so absent tags can be recognised: 0xffff marks the two
     * ranges and the maximum length as unset, and the strings and arrays stay null. Parse errors
     * propagate out, so no half-built instance is returned.
     */
    public DictionaryData(byte[] data)
    {
        this.encoding = 0;
        this.caseFolding = 0;
        this.sortMode = 0;
        this.tagType = 0;
        this.tagFlags = 0;
        this.title = null;
        this.copyright = null;
        this.language = null;
        this.name = null;
        this.headwords = null;
        this.synonyms = null;
        this.translations = null;
        this.pageCount = 0;
        this.maxLength = 0xffff;
        this.indexCount = 0;
        this.indexData = null;
        this.stringData = null;
        this.firstOffset = 0xffff;
        this.lastOffset = 0xffff;
        this.payload = null;
        this.altStart = 0xffff;
        this.altEnd = 0xffff;
        this.caseSensitive = false;
        this.packedPosition = 0;
        // Parsing comes after every default, so tag values overwrite the defaults and not the
        // other way round.
        new ParseHandler().parse(data);
    }

    /**
     * Reads len bytes from off as an unsigned big-endian number, with len asserted to be at most
     * 2. For example, bytes 0x01 0x2C give (1 << 8) + 44 = 300, and len 0 gives 0.
     */
    protected static int readBigEndian(byte[] b, int off, int len)
    {
        Assertions.assertTrue(len <= 2);
        int res = 0;
        for (int i = off; (i < off + len); i++)
        {
            // Masking with 0xff stops a negative Java byte from sign-extending, so byte 0xFF adds
            // 255 and not -1.
            res = (res << 8) + (0xff & b[i]);
        }

        return res;
    }

    // The packed position holds two values: the quotient and the remainder of a division by 100.
    public int splitPosition(IntRef remainder)
    {
        // The remainder is optional; pass null to get only the quotient. For example, 1234 returns
        // 12 and stores 34, and the default 0 gives 0 for both.
        if (remainder != null)
        {
            remainder.value = this.packedPosition % 100;
        }

        return this.packedPosition / 100;
    }

    /**
     * Reads the stored signed byte as unsigned; a stored -56, for example, returns 200.
     */
    public short getEncoding()
    {
        return (short) (this.encoding & 0xFF);
    }

    /**
     * Returns false and leaves both refs untouched while firstOffset is at or above 65535, which
     * includes the 0xffff default. Only firstOffset is tested, so end can still receive 0xffff
     * when tag 17 was absent.
     */
    boolean readFirstRange(IntRef start, IntRef end)
    {
        boolean isFirstValid;

        if (this.firstOffset >= 65535)
        {
            isFirstValid = false;
        }
        else
        {
            start.value = this.firstOffset;
            end.value = this.lastOffset;
            isFirstValid = true;
        }

        return isFirstValid;
    }

    /**
     * The same unsigned widening as getEncoding, here for tag 5.
     */
    public short getCaseFolding()
    {
        return (short) (this.caseFolding & 0xFF);
    }

    /**
     * Same rule as readFirstRange, using the values of tags 28 and 29; only altStart decides
     * validity.
     */
    boolean readSecondRange(IntRef start, IntRef end)
    {
        boolean isSecondValid;

        if (this.altStart >= 65535)
        {
            isSecondValid = false;
        }
        else
        {
            start.value = this.altStart;
            end.value = this.altEnd;
            isSecondValid = true;
        }

        return isSecondValid;
    }

    /**
     * The same unsigned widening, here for tag 6.
     */
    public short getSortMode()
    {
        return (short) (this.sortMode & 0xFF);
    }

    /**
     * Null unless tag 18 appeared in the root.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Null unless tag 1 appeared; it was decoded as UTF-8.
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Null unless tag 19 appeared.
     */
    public String getCopyright()
    {
        return this.copyright;
    }

    /**
     * Null unless tag 15 appeared.
     */
    public String getLanguage()
    {
        return this.language;
    }

    /**
     * Returns the stored array itself, which is null when tag 30 was absent.
     */
    public byte[] getPayload()
    {
        return this.payload;
    }

    /**
     * Each table getter returns the array itself. It is null when the table never sent tag 8, and
     * slots for entries that never arrived keep empty Blocks.
     */
    public Block[] getHeadwords()
    {
        return this.headwords;
    }

    public Block[] getTranslations()
    {
        return this.translations;
    }

    /**
     * Filled from the table opened by tag 27.
     */
    public Block[] getExamples()
    {
        return this.rootBlocks;
    }

    /**
     * Filled from the table opened by tag 22.
     */
    protected Block[] getSynonyms()
    {
        return this.synonyms;
    }

    /**
     * Stays 0xffff unless tag 23 was present.
     */
    protected int getMaxLength()
    {
        return this.maxLength;
    }

    /**
     * Stays 0 unless tag 13 was present.
     */
    int getPageCount()
    {
        return this.pageCount;
    }

    /**
     * Stays 0 unless tag 14 was present.
     */
    int getIndexCount()
    {
        return this.indexCount;
    }

    /**
     * True only when tag 20 carried a nonzero value.
     */
    boolean isCaseSensitive()
    {
        return this.caseSensitive;
    }

    /**
     * All data chunks of the section opened by tag 2, joined in order, or null if that section
     * never closed.
     */
    byte[] getIndexData()
    {
        return this.indexData;
    }

    /**
     * All data chunks of the section opened by tag 3, joined in order, or null if that section
     * never closed.
     */
    public byte[] getStringData()
    {
        return this.stringData;
    }
}
