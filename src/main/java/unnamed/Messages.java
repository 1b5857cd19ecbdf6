/*
 * Defines protocol buffer lite message types, each an immutable message class paired with a
 * mutable builder. They encode byte-string, integer and list fields to the protobuf wire format
 * and read them back. A builder collects fields through setters, merges of other messages or
 * mergeFrom(CodedInputStream), and buildUnchecked then copies its fields and presence bits into a
 * new message; buildChecked, build and the static parseFrom methods add the required-field check
 * on top. Each message keeps a presence bit mask, caches its completeness check and encoded size,
 * and has a shared default instance that merges skip. Group nests a Sample as its metadata field,
 * and MessageParser lets the runtime parse any of these types through the same builder path.
 */
package unnamed;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for all the message, builder and interface types. It has no state of its own; every
 * nested type is reached through static factories such as newBuilder and getDefaultInstance.
 */
public final class Messages
{
  /**
   * The parser each message hands the runtime: it reads into a fresh builder of that message and
   * gives what was read, complete or not.
   */
  private static final class MessageParser<M extends MessageLite> extends AbstractParser<M> {
    /**
     * Used only to obtain a new empty builder on each parse; the parser never reads or changes its
     * fields.
     */
    private final M defaultInstance;

    MessageParser(M defaultInstance) {
      this.defaultInstance = defaultInstance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public M parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensions)
        throws InvalidProtocolBufferException {
      // A new builder per call, so two parses never share partial state; the message's
      // newBuilderForType returns its own concrete builder, whose mergeFrom does the actual
      // reading.
      MessageLite.Builder builder = defaultInstance.newBuilderForType();
      try {
        // Runs the concrete builder's tag loop, which reads until the input reports its end or an
        // end-group tag and skips unknown fields without keeping them.
        builder.mergeFrom(input, extensions);
      } catch (InvalidProtocolBufferException e) {
        // Attaches whatever fields were read before the failure, so a caller that catches the
        // exception can still look at the partial message through getUnfinishedMessage.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O failures are wrapped into the declared exception type, carrying the same
        // partial result as malformed-data failures do.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
      }
      // No required-field check here, since this is the partial path; AbstractParser's non-partial
      // parse methods check isInitialized on this result afterwards. The unchecked cast holds
      // because each message's builder builds that same message type.
      return (M) builder.buildPartial();
    }
  }

  /**
   * Message with a single required byte-string field, value, encoded as field 1. Instances get
   * their field values only from TokenBuilder.buildUnchecked or, for the default instance, from
   * initFields in the static initializer.
   */
  public static final class Token extends AbstractMessageLite 
                       implements TokenOrBuilder 
  {
    /**
     * Called from buildUnchecked; it ignores the builder and sets nothing, because buildUnchecked
     * assigns value and bits directly right after construction.
     */
    private Token(TokenBuilder builder) { super(); }
    /**
     * Used only for the default instance, whose fields are filled afterwards by initFields.
     */
    private Token(boolean noInit) {}
    /**
     * Shared empty instance built once in the static initializer; it has no presence bits set, and
     * mergeToken compares against it by identity to skip needless work.
     */
    private static final Token defaultInstance;
    public static Token getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      // Returns a new builder pre-filled with this message's set fields; this message itself is
      // not changed, since it has no setters.
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public TokenBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Token getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Token> getParserForType() {
      // A new parser object on every call, bound to the default instance only to create builders.
      return new MessageParser<Token>(defaultInstance);
    }

    public TokenBuilder builderCopy() {
      // Merging into an empty builder copies exactly the fields whose presence bit is set, so an
      // unset value stays unset in the copy.
      return newBuilderFrom(this);
    }

    /**
     * Presence mask of a built message: 0x01 means value was set. buildUnchecked writes it once
     * right after construction.
     */
    private int bits;

    // required value = 1;
    private ByteString value;
    public boolean hasValue() {
      // Presence is tracked apart from the value, so a value explicitly set to an empty ByteString
      // still reports true here.
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getValue() {
      // Returns ByteString.EMPTY for the default instance; for a built message it is whatever the
      // builder held at build time, which is EMPTY unless a setter, merge or parse supplied a
      // value.
      return value;
    }

    private void initFields() {
      // Runs only for the default instance; built messages receive their field values from the
      // builder instead.
      value = ByteString.EMPTY;
    }

    /**
     * Cache of the required-field check: -1 not yet computed, 0 incomplete, 1 complete. The cache
     * stays valid because nothing assigns a built message's fields after buildUnchecked returns.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      // value is the only required field; without it buildChecked and build throw, while
      // buildPartial still succeeds.
      if (!hasValue()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before any bytes are written, so a later getSerializedSize call
      // returns at once and reports the same size that writeTo produces.
      getSerializedSize();
      // An unset field is left out entirely rather than written as an empty value, so a reader of
      // the output sees hasValue false, not an empty string.
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, value);
      }
    }

    /**
     * Cached encoded length in bytes, -1 until first computed; a built message's fields do not
     * change, so it is computed at most once.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        // Tag byte plus length varint plus data: a 3-byte value costs 1 + 1 + 3 = 5 bytes, and an
        // empty but set value still costs 2.
        size += CodedOutputStream.computeBytesSize(1, value);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Each call returns an independent empty builder with no bits set.
     */
    public static TokenBuilder newBuilder() { return TokenBuilder.create(); }
    public static TokenBuilder newBuilderFrom(Token prototype) {
      // Starts from an empty builder and merges the prototype, so the result holds exactly the
      // prototype's set fields.
      return newBuilder().mergeToken(prototype);
    }

    /**
     * Mutable counterpart of Token. Fields change through setValue, mergeToken and mergeFrom, and
     * buildUnchecked, buildChecked or build turn the current state into a new Token without
     * resetting the builder.
     */
    public static final class TokenBuilder extends AbstractMessageLite.Builder
      implements TokenOrBuilder {
      private TokenBuilder() {
        // The hook does nothing, so a new builder starts with bits 0 and value EMPTY from the
        // field initializers.
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static TokenBuilder create() {
        return new TokenBuilder();
      }

      public TokenBuilder cloneBuilder() {
        // Snapshots the current fields into a message and merges that into a new builder, so later
        // changes to either builder do not reach the other.
        return create().mergeToken(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the runtime's unchecked UninitializedMessageException when value is missing;
        // buildPartial is the variant that allows the gap.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        // Same result as clone: a separate builder holding the same field values.
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public TokenBuilder clear() {
        // Clearing the mask is what makes hasValue false again; resetting value alone would leave
        // the field reported as set.
        bits = 0;
        value = ByteString.EMPTY;
        return this;
      }

      @Override
      public Token buildPartial() {
        // Skips the required-field check; MessageParser relies on this to hand back incomplete
        // messages when parsing fails.
        return buildUnchecked();
      }

      @Override
      public Token getDefaultInstanceForType() {
        return Token.getDefaultInstance();
      }

      @Override
      protected TokenBuilder internalMergeFrom(AbstractMessageLite message) {
        // The runtime hands over only messages of this type here; any other type would fail the
        // cast with ClassCastException.
        return mergeToken((Token) message);
      }

      /**
       * Builder presence mask with the same layout as the message's: 0x01 marks value as set.
       */
      private int bits;

      // required value = 1;
      private ByteString value = ByteString.EMPTY;
      public boolean hasValue() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public TokenBuilder setValue(ByteString newValue) {
        // Null is rejected before any state changes, so a failed call leaves both the bit and the
        // old value in place.
        if (newValue == null) {
          throw new NullPointerException();
        }
        // The bit is set even when the new value is empty, so set-to-empty stays distinguishable
        // from unset.
        bits |= 0x00000001;
        value = newValue;

        return this;
      }

      public TokenBuilder mergeToken(Token prototype) {
        // Identity check: the default instance has no bits set, so merging it would change
        // nothing.
        if (prototype == Token.getDefaultInstance()) return this;
        // Only fields set in the prototype overwrite; an unset value in the prototype keeps this
        // builder's current value.
        if (prototype.hasValue()) {
          setValue(prototype.getValue());
        }
        return this;
      }

      public TokenBuilder mergeFrom(CodedInputStream input,
                                    ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration until end of input; a field that appears twice keeps the
        // last value read.
        while (true) {
          // readTag returns 0 at the end of the input or at the current length limit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              // Zero is never a valid tag, so it marks the normal end of the data.
              return this;
            default: {
              // Unknown tags are skipped by the input. A false result ends parsing at
              // this point, and the fields read so far are kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tag 10 is field 1 with wire type 2: (1 << 3) | 2 = 10, a length-prefixed byte
            // string.
            case 10: {
              bits |= 0x00000001;
              value = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, but uncached, because the builder's fields can still
        // change between calls.
        if (!hasValue()) return false;
        return true;
      }

      public Token buildChecked() {
        // The completeness check runs on the built message; on failure the exception is created
        // from that result, and the builder keeps its state.
        Token result = buildUnchecked();
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Token buildUnchecked() {
        // The constructor ignores its argument; every field and the mask are copied below.
        Token result = new Token(this);
        // Builder bits are translated into message bits; for Token both layouts use 0x01 for
        // value, so the mask copies across unchanged.
        int from_bits = bits;
        int to_bits = 0;
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        // ByteString is immutable, so builder and message can hold the same reference without one
        // seeing the other's later changes.
        result.value = value;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load through the no-init constructor; no builder ever fills it.
      defaultInstance = new Token(true);
      // Without this call the default's value would be null rather than ByteString.EMPTY.
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Token and TokenBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface TokenOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message with two required byte strings, left and right, plus a repeated byte-string list and a
   * repeated int64 list. In a built message both lists are either the immutable empty list or an
   * unmodifiable wrapper, so callers cannot change them through the getters.
   */
  public static final class Sample extends AbstractMessageLite 
                        implements SampleOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Sample(SampleBuilder builder) { super(); }
    private Sample(boolean noInit) {}
    /**
     * Shared empty instance; mergeSample and Group's mergeMetadata both compare against it by
     * identity.
     */
    private static final Sample defaultInstance;
    public static Sample getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      // The returned builder shares this message's lists until it first adds an element, at which
      // point it copies them.
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public SampleBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Sample getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Sample> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Sample>(defaultInstance);
    }

    public SampleBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 left, 0x02 right. The lists carry no presence bit; an empty list simply
     * means no elements were given.
     */
    private int bits;

    // required left = 1;
    private ByteString left;
    public boolean hasLeft() {
      // An explicitly set empty left still reports true, because presence is tracked apart from
      // the value.
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getLeft() {
      return left;
    }

    // required right = 2;
    private ByteString right;
    public boolean hasRight() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getRight() {
      return right;
    }

    // repeated values = 3;
    private List<ByteString> values;
    public List<ByteString> getValues() {
      // Returns the stored list itself; in a built message it cannot be modified, so add or remove
      // calls on it throw.
      return values;
    }

    // repeated stamps = 4;
    private List<Long> stamps;
    public List<Long> getStamps() {
      // Boxed Long values in encounter order; unmodifiable in a built message, as with getValues.
      return stamps;
    }

    private void initFields() {
      left = ByteString.EMPTY;
      right = ByteString.EMPTY;
      // Immutable empty lists for the default instance, so the size and write loops run zero times
      // for it.
      values = Collections.emptyList();
      stamps = Collections.emptyList();
    }

    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      // Only left and right are required; empty lists never make a Sample incomplete.
      if (!hasLeft()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasRight()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache first, so a getSerializedSize call made by the caller afterwards
      // returns the stored value.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, left);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, right);
      }
      // Each element is written as its own tag-3 entry, in list order, so a reader rebuilds the
      // same order.
      for (int i = 0; i < values.size(); ++i) {
        output.writeBytes(3, values.get(i));
      }
      // Stamps are written unpacked, one tag and one varint per element, although mergeFrom also
      // accepts the packed form.
      for (int i = 0; i < stamps.size(); ++i) {
        output.writeInt64(4, stamps.get(i));
      }
    }

    /**
     * Cached encoded length, -1 until first computed.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, left);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, right);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < values.size(); i++) {
          // Length varint plus bytes per element; the tag bytes are added separately just below.
          dataSize += CodedOutputStream.computeBytesSizeNoTag(values.get(i));
        }
        size += dataSize;
        // One tag byte per element, since field numbers up to 15 encode in a single byte. Example:
        // values of 2 and 1 bytes give dataSize 3 + 2 = 5, plus 2 tag bytes, 7 in total.
        size += 1 * getValues().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < stamps.size(); i++) {
          // An int64 varint takes 1 to 10 bytes and any negative value takes 10. A stamp of 300
          // costs 2 bytes here plus its tag byte below.
          dataSize += CodedOutputStream
            .computeInt64SizeNoTag(stamps.get(i));
        }
        size += dataSize;
        // One tag byte per stamp, matching the unpacked layout that writeTo emits.
        size += 1 * getStamps().size();
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Parses the whole array and then requires left and right to be present. Input missing either
     * one fails with InvalidProtocolBufferException.
     */
    public static Sample parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      // The cast is needed because the runtime's mergeFrom(byte[]) is declared to return the base
      // builder type; it ends up in this builder's tag loop.
      return ((SampleBuilder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static SampleBuilder newBuilder() { return SampleBuilder.create(); }
    public static SampleBuilder newBuilderFrom(Sample prototype) {
      // Starts from an empty builder, so the result shares the prototype's lists rather than
      // copying them.
      return newBuilder().mergeSample(prototype);
    }

    /**
     * Builder for Sample. Its mask has two more bits than the message's: 0x04 and 0x08 record that
     * values and stamps are privately owned mutable copies, and buildUnchecked drops them when
     * building.
     */
    public static final class SampleBuilder extends AbstractMessageLite.Builder
      implements SampleOrBuilder {
      private SampleBuilder() {
        // The hook does nothing; the field initializers already give empty values and immutable
        // empty lists.
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static SampleBuilder create() {
        return new SampleBuilder();
      }

      public SampleBuilder cloneBuilder() {
        // The snapshot freezes this builder's lists and the new builder shares them; whichever
        // builder adds next makes its own copy first.
        return create().mergeSample(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when left or right is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        // Same result as clone.
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public SampleBuilder clear() {
        // Zeroing the mask also drops the ownership bits, so the next add starts by copying the
        // fresh empty list.
        bits = 0;
        left = ByteString.EMPTY;
        right = ByteString.EMPTY;
        values = Collections.emptyList();
        stamps = Collections.emptyList();
        return this;
      }

      @Override
      public Sample buildPartial() {
        // No required-field check; MessageParser uses this to return partial messages.
        return buildUnchecked();
      }

      @Override
      public Sample getDefaultInstanceForType() {
        return Sample.getDefaultInstance();
      }

      @Override
      protected SampleBuilder internalMergeFrom(AbstractMessageLite message) {
        // Fails with ClassCastException if handed a message of another type.
        return mergeSample((Sample) message);
      }

      /**
       * Builder mask: 0x01 left, 0x02 right, 0x04 values list owned and mutable, 0x08 stamps list
       * owned and mutable.
       */
      private int bits;

      // required left = 1;
      private ByteString left = ByteString.EMPTY;
      public boolean hasLeft() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public SampleBuilder setLeft(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        left = newValue;

        return this;
      }

      // required right = 2;
      private ByteString right = ByteString.EMPTY;
      public boolean hasRight() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public SampleBuilder setRight(ByteString newValue) {
        // Null is rejected before the bit or value changes, as for setLeft.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        right = newValue;

        return this;
      }

      // repeated values = 3;
      private List<ByteString> values = Collections.emptyList();
      private void ensureValuesMutable() {
        // Copy-on-write: a list that may be shared (the empty default, or one taken from a
        // prototype or handed to a built message) is copied once, and the bit then lets later adds
        // go straight into the copy.
        if ((bits & 0x00000004) != 0x00000004) {
          values = new ArrayList<ByteString>(values);
          bits |= 0x00000004;
        }
      }

      // repeated stamps = 4;
      private List<Long> stamps = Collections.emptyList();
      private void ensureStampsMutable() {
        // Same copy-on-write rule for stamps; without the copy, add would throw on the immutable
        // empty list or on an unmodifiable list shared with a built message.
        if ((bits & 0x00000008) != 0x00000008) {
          stamps = new ArrayList<Long>(stamps);
          bits |= 0x00000008;
        }
      }
      /**
       * Appends one stamp after making the list private; the packed branch of mergeFrom uses it
       * for each value it reads.
       */
      public SampleBuilder addStamp(long newValue) {
        ensureStampsMutable();
        stamps.add(newValue);
        return this;
      }

      public SampleBuilder mergeSample(Sample prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Sample.getDefaultInstance()) return this;
        // Set scalar fields of the prototype overwrite this builder's; unset ones leave it alone.
        if (prototype.hasLeft()) {
          setLeft(prototype.getLeft());
        }
        if (prototype.hasRight()) {
          setRight(prototype.getRight());
        }
        // An empty prototype list adds nothing, so this builder's list stays exactly as it was.
        if (!prototype.values.isEmpty()) {
          if (values.isEmpty()) {
            // Shares the prototype's list instead of copying; clearing the ownership bit forces a
            // copy before any later add, so the prototype never sees those additions.
            values = prototype.values;
            bits &= ~0x00000004;
          } else {
            ensureValuesMutable();
            // Appends after this builder's own elements: merging values [a] into a builder holding
            // [b] gives [b, a].
            values.addAll(prototype.values);
          }
        }
        if (!prototype.stamps.isEmpty()) {
          if (stamps.isEmpty()) {
            // Shares the prototype's stamps the same way as values, clearing the ownership bit.
            stamps = prototype.stamps;
            bits &= ~0x00000008;
          } else {
            ensureStampsMutable();
            // Appends the prototype's stamps after this builder's own, after copying if needed.
            stamps.addAll(prototype.stamps);
          }
        }
        return this;
      }

      public SampleBuilder mergeFrom(CodedInputStream input,
                                     ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; scalars keep the last value seen, lists append.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 marks the end of the input or of the current length limit.
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept, so they are absent from anything later
              // written from this builder.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tag 10 = (1 << 3) | 2, field 1 as length-prefixed bytes; a second occurrence
            // replaces the earlier left.
            case 10: {
              bits |= 0x00000001;
              left = input.readBytes();
              break;
            }
            // Tag 18 = (2 << 3) | 2, field 2, handled like left.
            case 18: {
              bits |= 0x00000002;
              right = input.readBytes();
              break;
            }
            // Tag 26 = (3 << 3) | 2; each occurrence appends one element, after the list is made
            // private.
            case 26: {
              ensureValuesMutable();
              values.add(input.readBytes());
              break;
            }
            // Tag 32 = (4 << 3) | 0, a single unpacked varint stamp.
            case 32: {
              ensureStampsMutable();
              stamps.add(input.readInt64());
              break;
            }
            // Tag 34 = (4 << 3) | 2 is the same field 4 in packed form: one length prefix followed
            // by a run of varints.
            case 34: {
              // packed stamps: read values until the pushed limit is reached
              int length = input.pushLimit(input.readRawVarint32());
              // Example: a 3-byte run holding 1 and 300 yields stamps 1 then 300 (1 byte plus 2
              // bytes), after which no bytes remain before the limit.
              while (input.getBytesUntilLimit() > 0) {
                addStamp(input.readInt64());
              }
              // pushLimit returned the previous limit, and restoring it lets reading continue past
              // the run; leaving the inner limit in place would make the next readTag report end
              // of input.
              input.popLimit(length);
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasLeft()) return false;
        if (!hasRight()) return false;
        return true;
      }

      public Sample buildChecked() {
        Sample result = buildUnchecked();
        // The exception is created from the built result; the builder itself is left as it was.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used only by parseFrom. Missing required fields after parsing fail through the declared InvalidProtocolBufferException
       * instead of buildChecked's exception path.
       */
      private Sample buildParsed() throws InvalidProtocolBufferException {
        // Same snapshot as buildPartial; the check below only chooses which exception reports the
        // gap.
        Sample result = buildUnchecked();
        if (!result.isInitialized()) {
          // Converted to the checked type that parseFrom declares, so callers of parseFrom see one
          // exception type for both malformed and incomplete input.
          throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return result;
      }

      public Sample buildUnchecked() {
        // The constructor ignores the builder; every field is assigned below.
        Sample result = new Sample(this);
        // Message bits keep only left at 0x01 and right at 0x02; the ownership bits have no
        // message counterpart and are dropped here.
        int from_bits = bits;
        int to_bits = 0;
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.left = left;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.right = right;
        if ((bits & 0x00000004) != 0) {
          // Wrapping freezes the list for the message; the builder keeps the wrapper and drops its
          // ownership bit, so a later add copies first instead of changing the built message.
          values = Collections.unmodifiableList(values);
          bits = (bits & ~0x00000004);
        }
        // Shared, not copied: builder and message refer to the same unmodifiable list until the
        // builder next adds.
        result.values = values;
        if ((bits & 0x00000008) != 0) {
          // Same freezing step for stamps, for the same reason.
          stamps = Collections.unmodifiableList(stamps);
          bits = (bits & ~0x00000008);
        }
        result.stamps = stamps;
        // Example: a builder mask of 0x0F (both scalars set, both lists owned) gives the message
        // mask 0x03.
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields then gives it empty values and immutable empty lists.
      defaultInstance = new Sample(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Sample and SampleBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface SampleOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message holding a required nested Sample as metadata, two repeated byte-string lists, children
   * and peers, and an optional byte-string note. A Group counts as complete only when metadata is
   * set and the nested Sample is itself complete.
   */
  public static final class Group extends AbstractMessageLite 
                           implements GroupOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Group(GroupBuilder builder) { super(); }
    private Group(boolean noInit) {}
    /**
     * Shared empty instance whose metadata is the Sample default; mergeGroup compares against it
     * by identity.
     */
    private static final Group defaultInstance;
    public static Group getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public GroupBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Group getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Group> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Group>(defaultInstance);
    }

    public GroupBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 metadata, 0x02 note. The builder keeps note at 0x08 and buildUnchecked
     * moves it here.
     */
    private int bits;

    // required Sample metadata = 1;
    private Sample metadata;
    public boolean hasMetadata() {
      // True once metadata was set or merged, even if the nested Sample itself is empty.
      return ((bits & 0x00000001) == 0x00000001);
    }
    public Sample getMetadata() {
      // Not null on built messages or the default: an unset metadata stays the Sample default
      // instance.
      return metadata;
    }

    // repeated children = 2;
    private List<ByteString> children;
    public List<ByteString> getChildren() {
      // Unmodifiable in a built message; callers cannot add to it.
      return children;
    }

    // repeated peers = 3;
    private List<ByteString> peers;
    public List<ByteString> getPeers() {
      return peers;
    }

    // optional note = 4;
    private ByteString note;
    public boolean hasNote() {
      // note is optional, so false here does not affect isInitialized.
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getNote() {
      return note;
    }

    private void initFields() {
      // Calling Sample.getDefaultInstance here makes Sample's static initializer run first, so the
      // default Group's metadata is never null.
      metadata = Sample.getDefaultInstance();
      children = Collections.emptyList();
      peers = Collections.emptyList();
      note = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasMetadata()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Completeness is recursive: a present metadata missing left or right makes this Group
      // incomplete as well, and that result is cached here.
      if (!getMetadata().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills this message's size cache before writing, as the other message types do.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        // Writes the nested Sample as tag, length prefix and the Sample's own encoding.
        output.writeMessage(1, metadata);
      }
      // Each child is written as its own tag-2 entry in list order.
      for (int i = 0; i < children.size(); ++i) {
        output.writeBytes(2, children.get(i));
      }
      for (int i = 0; i < peers.size(); ++i) {
        output.writeBytes(3, peers.get(i));
      }
      // note is written last, so fields appear on the wire in the order 1, 2, 3, 4.
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(4, note);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        // Tag byte plus length varint plus the Sample's own size: a 7-byte Sample costs 1 + 1 + 7
        // = 9 bytes.
        size += CodedOutputStream.computeMessageSize(1, metadata);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < children.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(children.get(i));
        }
        size += dataSize;
        // One tag byte per child on top of the length-prefixed data summed above: two 3-byte
        // children cost 4 + 4 + 2 = 10 bytes.
        size += 1 * getChildren().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < peers.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(peers.get(i));
        }
        size += dataSize;
        // Same for peers: length-prefixed data plus one tag byte each.
        size += 1 * getPeers().size();
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        // Only counted when note was set, matching the write condition in writeTo.
        size += CodedOutputStream.computeBytesSize(4, note);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static GroupBuilder newBuilder() { return GroupBuilder.create(); }
    public static GroupBuilder newBuilderFrom(Group prototype) {
      // Starts from an empty builder, so the prototype's metadata is taken as is and its lists are
      // shared.
      return newBuilder().mergeGroup(prototype);
    }

    /**
     * Builder for Group. Mask: 0x01 metadata, 0x02 children owned, 0x04 peers owned, 0x08 note;
     * buildUnchecked remaps note to 0x02 in the message.
     */
    public static final class GroupBuilder extends AbstractMessageLite.Builder
      implements GroupOrBuilder {
      private GroupBuilder() {
        // The hook does nothing; field initializers already give the Sample default, empty lists
        // and an empty note.
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static GroupBuilder create() {
        return new GroupBuilder();
      }

      public GroupBuilder cloneBuilder() {
        // The snapshot freezes this builder's lists and the new builder shares them until either
        // adds.
        return create().mergeGroup(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when metadata is missing or
        // incomplete.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        // Same result as clone.
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public GroupBuilder clear() {
        bits = 0;
        // Resets metadata to the Sample default, the value mergeMetadata treats as nothing to
        // merge into.
        metadata = Sample.getDefaultInstance();
        children = Collections.emptyList();
        peers = Collections.emptyList();
        note = ByteString.EMPTY;
        return this;
      }

      @Override
      public Group buildPartial() {
        // No completeness check, neither for Group nor for its nested Sample.
        return buildUnchecked();
      }

      @Override
      public Group getDefaultInstanceForType() {
        return Group.getDefaultInstance();
      }

      @Override
      protected GroupBuilder internalMergeFrom(AbstractMessageLite message) {
        // Fails with ClassCastException if handed a message of another type.
        return mergeGroup((Group) message);
      }

      /**
       * Builder mask: 0x01 metadata, 0x02 and 0x04 list ownership, 0x08 note.
       */
      private int bits;

      // required Sample metadata = 1;
      private Sample metadata = Sample.getDefaultInstance();
      public boolean hasMetadata() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public Sample getMetadata() {
        // The current nested Sample; it stays the default instance until set or merged.
        return metadata;
      }
      public GroupBuilder setMetadata(Sample newValue) {
        // Null is rejected before any field changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        // Replaces metadata wholesale; unlike mergeMetadata, no field of the earlier Sample
        // survives.
        metadata = newValue;
        bits |= 0x00000001;
        return this;
      }
      public GroupBuilder mergeMetadata(Sample newValue) {
        // Merges only when a non-default metadata is already present; otherwise the incoming
        // Sample is taken as is.
        if (((bits & 0x00000001) == 0x00000001) &&
            metadata != Sample.getDefaultInstance()) {
          // Merged through a new SampleBuilder: set fields of newValue override, lists append.
          // Example: existing left a with values [x], incoming left b with values [y], gives left
          // b and values [x, y]. No completeness check is applied to the result.
          metadata =
            Sample.newBuilderFrom(metadata).mergeSample(newValue).buildUnchecked();
        } else {
          // Takes the incoming reference directly, without copying.
          metadata = newValue;
        }
        bits |= 0x00000001;
        return this;
      }

      // repeated children = 2;
      private List<ByteString> children = Collections.emptyList();
      private void ensureChildrenMutable() {
        // Copy-on-write for children: the first add after a share copies the list and sets the
        // ownership bit.
        if ((bits & 0x00000002) != 0x00000002) {
          children = new ArrayList<ByteString>(children);
          bits |= 0x00000002;
        }
      }
      /**
       * Makes the list private first, then appends the given values in iteration order through the
       * runtime's addAll helper.
       */
      public GroupBuilder addAllChildren(Iterable<? extends ByteString> newValues) {
        ensureChildrenMutable();
        AbstractMessageLite.Builder.addAll(newValues, children);
        return this;
      }

      // repeated peers = 3;
      private List<ByteString> peers = Collections.emptyList();
      private void ensurePeersMutable() {
        // Same copy-on-write rule for peers.
        if ((bits & 0x00000004) != 0x00000004) {
          peers = new ArrayList<ByteString>(peers);
          bits |= 0x00000004;
        }
      }
      /**
       * Makes the peers list private first, then appends in iteration order.
       */
      public GroupBuilder addAllPeers(Iterable<? extends ByteString> newValues) {
        ensurePeersMutable();
        AbstractMessageLite.Builder.addAll(newValues, peers);
        return this;
      }

      // optional note = 4;
      private ByteString note = ByteString.EMPTY;
      public GroupBuilder setNote(ByteString newValue) {
        // Null is rejected before any field changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        note = newValue;
        // Builder bit 0x08, which buildUnchecked turns into message bit 0x02.
        bits |= 0x00000008;
        return this;
      }

      public GroupBuilder mergeGroup(Group prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Group.getDefaultInstance()) return this;
        // Nested metadata is merged field by field rather than replaced, through mergeMetadata.
        if (prototype.hasMetadata()) {
          mergeMetadata(prototype.getMetadata());
        }
        // An empty prototype list leaves this builder's list unchanged.
        if (!prototype.children.isEmpty()) {
          if (children.isEmpty()) {
            // Shares the prototype's list; clearing the ownership bit forces a copy before any
            // later add.
            children = prototype.children;
            bits &= ~0x00000002;
          } else {
            ensureChildrenMutable();
            // Appends after this builder's own children, copying first if needed.
            children.addAll(prototype.children);
          }
        }
        if (!prototype.peers.isEmpty()) {
          if (peers.isEmpty()) {
            // Shares the prototype's peers the same way, clearing the ownership bit.
            peers = prototype.peers;
            bits &= ~0x00000004;
          } else {
            ensurePeersMutable();
            peers.addAll(prototype.peers);
          }
        }
        // note is copied only when set, so an unset note never clears this builder's note.
        if (prototype.hasNote()) {
          setNote(prototype.getNote());
        }
        return this;
      }

      public GroupBuilder mergeFrom(CodedInputStream input,
                                    ExtensionRegistryLite extensions)
          throws IOException {
        while (true) {
          // readTag gives 0 at the end of the input or at the current length limit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tag 10 = (1 << 3) | 2 carries the nested Sample as a length-prefixed message.
            case 10: {
              // Starting the sub-builder from the current metadata makes a repeated field 1 merge
              // into the earlier Sample instead of replacing it.
              Sample.SampleBuilder subBuilder = Sample.newBuilder();
              if (hasMetadata()) {
                subBuilder.mergeSample(getMetadata());
              }
              // readMessage reads the length prefix and restricts the sub-builder's mergeFrom to
              // exactly those bytes.
              input.readMessage(subBuilder, extensions);
              // Built unchecked, so an incomplete nested Sample is still stored; Group's
              // isInitialized reports it later.
              setMetadata(subBuilder.buildUnchecked());
              break;
            }
            // Tag 18 = (2 << 3) | 2; each occurrence appends one child after making the list
            // private.
            case 18: {
              ensureChildrenMutable();
              children.add(input.readBytes());
              break;
            }
            // Tag 26 = (3 << 3) | 2; each occurrence appends one peer.
            case 26: {
              ensurePeersMutable();
              peers.add(input.readBytes());
              break;
            }
            // Tag 34 = (4 << 3) | 2 sets note and its builder bit 0x08; a later occurrence
            // replaces it.
            case 34: {
              bits |= 0x00000008;
              note = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        if (!hasMetadata()) return false;
        // Checks the nested Sample too, using that Sample's cached result.
        if (!getMetadata().isInitialized()) return false;
        return true;
      }

      public Group buildChecked() {
        Group result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Group buildUnchecked() {
        Group result = new Group(this);
        // from_bits keeps the mask as it was on entry; the list steps below read bits directly,
        // but they test only the ownership bits they clear themselves.
        int from_bits = bits;
        int to_bits = 0;
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        // Shares the nested Sample reference; it is not copied.
        result.metadata = metadata;
        if ((bits & 0x00000002) != 0) {
          // Freezes children for the message; dropping the ownership bit makes the builder copy
          // before its next add.
          children = Collections.unmodifiableList(children);
          bits = (bits & ~0x00000002);
        }
        result.children = children;
        if ((bits & 0x00000004) != 0) {
          // Same freezing step for peers.
          peers = Collections.unmodifiableList(peers);
          bits = (bits & ~0x00000004);
        }
        result.peers = peers;
        // Builder bit 0x08 for note becomes message bit 0x02. Example: builder mask 0x0F yields
        // message mask 0x01 | 0x02 = 0x03.
        if ((from_bits & 0x00000008) != 0) {
          to_bits |= 0x00000002;
        }
        result.note = note;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives it the Sample default, empty lists and an empty
      // note.
      defaultInstance = new Group(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Group and GroupBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface GroupOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message with four required fields, head, tail, label as byte strings and sequence as int64,
   * plus two repeated byte-string lists, items and extras, which never affect completeness.
   */
  public static final class Batch extends AbstractMessageLite 
                        implements BatchOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Batch(BatchBuilder builder) { super(); }
    private Batch(boolean noInit) {}
    private static final Batch defaultInstance;
    public static Batch getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public BatchBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Batch getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Batch> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Batch>(defaultInstance);
    }

    public BatchBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 head, 0x02 tail, 0x04 sequence, 0x08 label. The builder uses other
     * positions for sequence and label.
     */
    private int bits;

    // required head = 1;
    private ByteString head;
    public boolean hasHead() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getHead() {
      return head;
    }

    // required tail = 2;
    private ByteString tail;
    public boolean hasTail() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getTail() {
      return tail;
    }

    // repeated items = 3;
    private List<ByteString> items;
    public List<ByteString> getItems() {
      // Unmodifiable in a built message; callers cannot add to it.
      return items;
    }

    // repeated extras = 4;
    private List<ByteString> extras;
    public List<ByteString> getExtras() {
      return extras;
    }

    // required sequence = 5;
    private long sequence;
    public boolean hasSequence() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public long getSequence() {
      // Returns 0 when unset; hasSequence tells a real zero apart from a missing value.
      return sequence;
    }

    // required label = 6;
    private ByteString label;
    public boolean hasLabel() {
      return ((bits & 0x00000008) == 0x00000008);
    }
    public ByteString getLabel() {
      return label;
    }

    private void initFields() {
      head = ByteString.EMPTY;
      tail = ByteString.EMPTY;
      items = Collections.emptyList();
      extras = Collections.emptyList();
      // The default carries sequence 0 with its presence bit clear.
      sequence = 0L;
      label = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * All four required fields must be set; empty items or extras do not matter.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasHead()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasTail()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasSequence()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasLabel()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing, as the other message types do.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, head);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, tail);
      }
      // Items and extras are each written as one tag-prefixed entry per element, in list order.
      for (int i = 0; i < items.size(); ++i) {
        output.writeBytes(3, items.get(i));
      }
      for (int i = 0; i < extras.size(); ++i) {
        output.writeBytes(4, extras.get(i));
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // int64 as a varint; a negative sequence takes 10 bytes after its tag.
        output.writeInt64(5, sequence);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        output.writeBytes(6, label);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, head);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, tail);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < items.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(items.get(i));
        }
        size += dataSize;
        // One tag byte per item on top of the length-prefixed data summed above.
        size += 1 * getItems().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < extras.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(extras.get(i));
        }
        size += dataSize;
        // Same tag-byte count for extras.
        size += 1 * getExtras().size();
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // Tag plus varint: sequence 1 costs 2 bytes, sequence -1 costs 1 + 10 = 11.
        size += CodedOutputStream.computeInt64Size(5, sequence);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeBytesSize(6, label);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static BatchBuilder newBuilder() { return BatchBuilder.create(); }
    public static BatchBuilder newBuilderFrom(Batch prototype) {
      // Starts from an empty builder, so the prototype's lists are shared rather than copied.
      return newBuilder().mergeBatch(prototype);
    }

    /**
     * Builder for Batch. Mask: 0x01 head, 0x02 tail, 0x04 items owned, 0x08 extras owned, 0x10
     * sequence, 0x20 label. The ownership bits sit between the field bits, so buildUnchecked
     * shifts sequence and label down.
     */
    public static final class BatchBuilder extends AbstractMessageLite.Builder
      implements BatchOrBuilder {
      private BatchBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static BatchBuilder create() {
        return new BatchBuilder();
      }

      public BatchBuilder cloneBuilder() {
        // The snapshot freezes this builder's lists and the new builder shares them until either
        // adds.
        return create().mergeBatch(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when any of the four required fields
        // is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public BatchBuilder clear() {
        // Zeroing the mask also drops list ownership, so the next add copies from the fresh empty
        // list.
        bits = 0;
        head = ByteString.EMPTY;
        tail = ByteString.EMPTY;
        items = Collections.emptyList();
        extras = Collections.emptyList();
        sequence = 0L;
        label = ByteString.EMPTY;
        return this;
      }

      @Override
      public Batch buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Batch getDefaultInstanceForType() {
        return Batch.getDefaultInstance();
      }

      @Override
      protected BatchBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeBatch((Batch) message);
      }

      /**
       * Builder mask; see the builder's layout above.
       */
      private int bits;

      // required head = 1;
      private ByteString head = ByteString.EMPTY;
      public boolean hasHead() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public BatchBuilder setHead(ByteString newValue) {
        // Null is rejected before any field changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        head = newValue;

        return this;
      }

      // required tail = 2;
      private ByteString tail = ByteString.EMPTY;
      public boolean hasTail() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public BatchBuilder setTail(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        tail = newValue;

        return this;
      }

      // repeated items = 3;
      private List<ByteString> items = Collections.emptyList();
      private void ensureItemsMutable() {
        // Copy-on-write for items: a possibly shared list is copied once before the first add.
        if ((bits & 0x00000004) != 0x00000004) {
          items = new ArrayList<ByteString>(items);
          bits |= 0x00000004;
        }
      }
      /**
       * Makes items private first, then appends the given values in iteration order.
       */
      public BatchBuilder addAllItems(Iterable<? extends ByteString> newValues) {
        ensureItemsMutable();
        AbstractMessageLite.Builder.addAll(newValues, items);
        return this;
      }

      // repeated extras = 4;
      private List<ByteString> extras = Collections.emptyList();
      private void ensureExtrasMutable() {
        // Same copy-on-write rule for extras.
        if ((bits & 0x00000008) != 0x00000008) {
          extras = new ArrayList<ByteString>(extras);
          bits |= 0x00000008;
        }
      }
      /**
       * Makes extras private first, then appends in iteration order.
       */
      public BatchBuilder addAllExtras(Iterable<? extends ByteString> newValues) {
        ensureExtrasMutable();
        AbstractMessageLite.Builder.addAll(newValues, extras);
        return this;
      }

      // required sequence = 5;
      private long sequence;
      public boolean hasSequence() {
        // Bit 0x10 in the builder, where the message uses 0x04.
        return ((bits & 0x00000010) == 0x00000010);
      }
      public BatchBuilder setSequence(long newValue) {
        // A primitive needs no null check; the bit alone records presence, so setting 0 still
        // counts as set.
        bits |= 0x00000010;
        sequence = newValue;

        return this;
      }

      // required label = 6;
      private ByteString label = ByteString.EMPTY;
      public boolean hasLabel() {
        // Bit 0x20 in the builder, where the message uses 0x08.
        return ((bits & 0x00000020) == 0x00000020);
      }
      public BatchBuilder setLabel(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000020;
        label = newValue;

        return this;
      }

      public BatchBuilder mergeBatch(Batch prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Batch.getDefaultInstance()) return this;
        if (prototype.hasHead()) {
          setHead(prototype.getHead());
        }
        if (prototype.hasTail()) {
          setTail(prototype.getTail());
        }
        // An empty prototype list leaves this builder's list unchanged.
        if (!prototype.items.isEmpty()) {
          if (items.isEmpty()) {
            // Shares the prototype's list; clearing the ownership bit forces a copy before any
            // later add.
            items = prototype.items;
            bits &= ~0x00000004;
          } else {
            ensureItemsMutable();
            // Appends after this builder's own items, copying first if needed.
            items.addAll(prototype.items);
          }
        }
        if (!prototype.extras.isEmpty()) {
          if (extras.isEmpty()) {
            // Shares the prototype's extras the same way.
            extras = prototype.extras;
            bits &= ~0x00000008;
          } else {
            ensureExtrasMutable();
            extras.addAll(prototype.extras);
          }
        }
        // Copied only when set, so an unset sequence in the prototype keeps this builder's value.
        if (prototype.hasSequence()) {
          setSequence(prototype.getSequence());
        }
        if (prototype.hasLabel()) {
          setLabel(prototype.getLabel());
        }
        return this;
      }

      public BatchBuilder mergeFrom(CodedInputStream input,
                                    ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; scalars keep the last value, lists append.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tag 10 = (1 << 3) | 2, field 1 as length-prefixed bytes.
            case 10: {
              bits |= 0x00000001;
              head = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              tail = input.readBytes();
              break;
            }
            // Tag 26 = (3 << 3) | 2; each occurrence appends one item.
            case 26: {
              ensureItemsMutable();
              items.add(input.readBytes());
              break;
            }
            // Tag 34 = (4 << 3) | 2; each occurrence appends one extra.
            case 34: {
              ensureExtrasMutable();
              extras.add(input.readBytes());
              break;
            }
            // Tag 40 = (5 << 3) | 0, a varint read as int64.
            case 40: {
              bits |= 0x00000010;
              sequence = input.readInt64();
              break;
            }
            // Tag 50 = (6 << 3) | 2, length-prefixed bytes for label.
            case 50: {
              bits |= 0x00000020;
              label = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasHead()) return false;
        if (!hasTail()) return false;
        if (!hasSequence()) return false;
        if (!hasLabel()) return false;
        return true;
      }

      public Batch buildChecked() {
        Batch result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Batch buildUnchecked() {
        Batch result = new Batch(this);
        // from_bits keeps the entry mask, so the sequence and label tests below are not disturbed
        // by the ownership bits cleared on the way.
        int from_bits = bits;
        int to_bits = 0;
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.head = head;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.tail = tail;
        if ((bits & 0x00000004) != 0) {
          // Freezes items for the message; the builder drops its ownership bit and copies before
          // its next add.
          items = Collections.unmodifiableList(items);
          bits = (bits & ~0x00000004);
        }
        result.items = items;
        if ((bits & 0x00000008) != 0) {
          // Same freezing step for extras.
          extras = Collections.unmodifiableList(extras);
          bits = (bits & ~0x00000008);
        }
        result.extras = extras;
        // Builder 0x10 becomes message 0x04. Example: builder mask 0x33 (head, tail, sequence,
        // label) yields message mask 0x0F.
        if ((from_bits & 0x00000010) != 0) {
          to_bits |= 0x00000004;
        }
        result.sequence = sequence;
        // Builder 0x20 becomes message 0x08.
        if ((from_bits & 0x00000020) != 0) {
          to_bits |= 0x00000008;
        }
        result.label = label;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives it empty values, empty lists and sequence 0.
      defaultInstance = new Batch(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Batch and BatchBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface BatchOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of three required byte strings, key, value and kind, encoded as fields 1 to 3. It is
   * complete only when all three are set.
   */
  public static final class Tag extends AbstractMessageLite 
                        implements TagOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Tag(TagBuilder builder) { super(); }
    private Tag(boolean noInit) {}
    private static final Tag defaultInstance;
    public static Tag getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public TagBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Tag getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Tag> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Tag>(defaultInstance);
    }

    public TagBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 key, 0x02 value, 0x04 kind; the builder uses the same layout.
     */
    private int bits;

    // required key = 1;
    private ByteString key;
    public boolean hasKey() {
      // An explicitly set empty key still reports true.
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getKey() {
      return key;
    }

    // required value = 2;
    private ByteString value;
    public boolean hasValue() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getValue() {
      return value;
    }

    // required kind = 3;
    private ByteString kind;
    public boolean hasKind() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public ByteString getKind() {
      return kind;
    }

    private void initFields() {
      key = ByteString.EMPTY;
      value = ByteString.EMPTY;
      kind = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      // Result cached after the first call; a built Tag's fields do not change afterwards.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasKey()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasValue()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasKind()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      // Unset fields are left out, so a reader sees them as unset rather than empty.
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, key);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, value);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, kind);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, key);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, value);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // Example: key of 2 bytes, value of 4, kind of 1 gives 4 + 6 + 3 = 13 bytes in total.
        size += CodedOutputStream.computeBytesSize(3, kind);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Parses the whole array. key, value and kind must all be present, or the call fails with InvalidProtocolBufferException.
     */
    public static Tag parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      // The cast is needed because the runtime's mergeFrom(byte[]) returns the base builder type;
      // it ends up in this builder's tag loop.
      return ((TagBuilder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static TagBuilder newBuilder() { return TagBuilder.create(); }
    public static TagBuilder newBuilderFrom(Tag prototype) {
      // Starts from an empty builder, so the result holds exactly the prototype's set fields.
      return newBuilder().mergeTag(prototype);
    }

    /**
     * Builder for Tag; its mask bits match the message's one to one, so buildUnchecked copies them
     * straight across.
     */
    public static final class TagBuilder extends AbstractMessageLite.Builder
      implements TagOrBuilder {
      private TagBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static TagBuilder create() {
        return new TagBuilder();
      }

      public TagBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; all fields are
        // immutable ByteStrings, so the two builders are independent.
        return create().mergeTag(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when key, value or kind is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        // Same result as clone.
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public TagBuilder clear() {
        // Clearing the mask makes every has-method false again.
        bits = 0;
        key = ByteString.EMPTY;
        value = ByteString.EMPTY;
        kind = ByteString.EMPTY;
        return this;
      }

      @Override
      public Tag buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Tag getDefaultInstanceForType() {
        return Tag.getDefaultInstance();
      }

      @Override
      protected TagBuilder internalMergeFrom(AbstractMessageLite message) {
        // Fails with ClassCastException if handed a message of another type.
        return mergeTag((Tag) message);
      }

      private int bits;

      // required key = 1;
      private ByteString key = ByteString.EMPTY;
      public boolean hasKey() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public TagBuilder setKey(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        key = newValue;

        return this;
      }

      // required value = 2;
      private ByteString value = ByteString.EMPTY;
      public boolean hasValue() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public TagBuilder setValue(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        value = newValue;

        return this;
      }

      // required kind = 3;
      private ByteString kind = ByteString.EMPTY;
      public boolean hasKind() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public TagBuilder setKind(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000004;
        kind = newValue;

        return this;
      }

      public TagBuilder mergeTag(Tag prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Tag.getDefaultInstance()) return this;
        // Only set fields overwrite; unset ones leave this builder's values alone.
        if (prototype.hasKey()) {
          setKey(prototype.getKey());
        }
        if (prototype.hasValue()) {
          setValue(prototype.getValue());
        }
        if (prototype.hasKind()) {
          setKind(prototype.getKind());
        }
        return this;
      }

      public TagBuilder mergeFrom(CodedInputStream input,
                                  ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tag 10 = (1 << 3) | 2, key as length-prefixed bytes.
            case 10: {
              bits |= 0x00000001;
              key = input.readBytes();
              break;
            }
            // Tag 18 = (2 << 3) | 2, value.
            case 18: {
              bits |= 0x00000002;
              value = input.readBytes();
              break;
            }
            // Tag 26 = (3 << 3) | 2, kind.
            case 26: {
              bits |= 0x00000004;
              kind = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasKey()) return false;
        if (!hasValue()) return false;
        if (!hasKind()) return false;
        return true;
      }

      public Tag buildChecked() {
        Tag result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by parseFrom: missing required fields surface as InvalidProtocolBufferException, the
       * checked type parseFrom declares, instead of buildChecked's unchecked exception.
       */
      private Tag buildParsed() throws InvalidProtocolBufferException {
        Tag result = buildUnchecked();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return result;
      }

      public Tag buildUnchecked() {
        Tag result = new Tag(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.key = key;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.value = value;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.kind = kind;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives all three fields ByteString.EMPTY.
      defaultInstance = new Tag(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Tag and TagBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface TagOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of three required byte strings, from, to and via, encoded as fields 1 to 3; it is
   * complete only when all three are set.
   */
  public static final class Link extends AbstractMessageLite 
                              implements LinkOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Link(LinkBuilder builder) { super(); }
    private Link(boolean noInit) {}
    private static final Link defaultInstance;
    public static Link getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public LinkBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Link getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Link> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Link>(defaultInstance);
    }

    public LinkBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 from, 0x02 to, 0x04 via; the builder uses the same layout.
     */
    private int bits;

    // required from = 1;
    private ByteString from;
    /**
     * An explicitly set empty value still reports true.
     */
    public boolean hasFrom() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getFrom() {
      return from;
    }

    // required to = 2;
    private ByteString to;
    public boolean hasTo() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getTo() {
      return to;
    }

    // required via = 3;
    private ByteString via;
    public boolean hasVia() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public ByteString getVia() {
      return via;
    }

    private void initFields() {
      from = ByteString.EMPTY;
      to = ByteString.EMPTY;
      via = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; a built Link's fields do not change afterwards.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasFrom()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasTo()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasVia()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, from);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, to);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, via);
      }
    }

    private int memoizedSerializedSize = -1;
    /**
     * Each set field costs its tag byte, a length varint and its data; unset fields cost nothing.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, from);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, to);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, via);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Fails with InvalidProtocolBufferException on malformed bytes or when from, to or via is
     * missing; unknown fields in the input are skipped and not kept.
     */
    public static Link parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      // The cast is needed because the runtime's mergeFrom(byte[]) returns the base builder type.
      return ((LinkBuilder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static LinkBuilder newBuilder() { return LinkBuilder.create(); }
    public static LinkBuilder newBuilderFrom(Link prototype) {
      return newBuilder().mergeLink(prototype);
    }

    /**
     * Builder for Link; its mask bits match the message's one to one.
     */
    public static final class LinkBuilder extends AbstractMessageLite.Builder
      implements LinkOrBuilder {
      private LinkBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static LinkBuilder create() {
        return new LinkBuilder();
      }

      public LinkBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; all fields are
        // immutable ByteStrings, so the two builders are independent.
        return create().mergeLink(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when any of the three fields is
        // missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public LinkBuilder clear() {
        // Clearing the mask makes every has-method false again.
        bits = 0;
        from = ByteString.EMPTY;
        to = ByteString.EMPTY;
        via = ByteString.EMPTY;
        return this;
      }

      @Override
      public Link buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Link getDefaultInstanceForType() {
        return Link.getDefaultInstance();
      }

      @Override
      protected LinkBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeLink((Link) message);
      }

      private int bits;

      // required from = 1;
      private ByteString from = ByteString.EMPTY;
      public boolean hasFrom() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public LinkBuilder setFrom(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        from = newValue;

        return this;
      }

      // required to = 2;
      private ByteString to = ByteString.EMPTY;
      public boolean hasTo() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public LinkBuilder setTo(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        to = newValue;

        return this;
      }

      // required via = 3;
      private ByteString via = ByteString.EMPTY;
      public boolean hasVia() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public LinkBuilder setVia(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000004;
        via = newValue;

        return this;
      }

      public LinkBuilder mergeLink(Link prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Link.getDefaultInstance()) return this;
        // Only set fields overwrite; unset ones leave this builder's values alone.
        if (prototype.hasFrom()) {
          setFrom(prototype.getFrom());
        }
        if (prototype.hasTo()) {
          setTo(prototype.getTo());
        }
        if (prototype.hasVia()) {
          setVia(prototype.getVia());
        }
        return this;
      }

      public LinkBuilder mergeFrom(CodedInputStream input,
                                   ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tags 10, 18 and 26 are fields 1, 2 and 3, each with wire type 2 for length-prefixed
            // bytes.
            case 10: {
              bits |= 0x00000001;
              from = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              to = input.readBytes();
              break;
            }
            case 26: {
              bits |= 0x00000004;
              via = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasFrom()) return false;
        if (!hasTo()) return false;
        if (!hasVia()) return false;
        return true;
      }

      public Link buildChecked() {
        Link result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by parseFrom so that missing fields raise the checked InvalidProtocolBufferException
       * rather than buildChecked's unchecked exception.
       */
      private Link buildParsed() throws InvalidProtocolBufferException {
        Link result = buildUnchecked();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return result;
      }

      public Link buildUnchecked() {
        Link result = new Link(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.from = from;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.to = to;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.via = via;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives all three fields ByteString.EMPTY.
      defaultInstance = new Link(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Link and LinkBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface LinkOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of three required byte strings, first, second and third, encoded as fields 1 to 3; it
   * is complete only when all three are set.
   */
  public static final class Triple extends AbstractMessageLite 
                              implements TripleOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Triple(TripleBuilder builder) { super(); }
    private Triple(boolean noInit) {}
    private static final Triple defaultInstance;
    public static Triple getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public TripleBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Triple getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Triple> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Triple>(defaultInstance);
    }

    public TripleBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 first, 0x02 second, 0x04 third; the builder uses the same layout.
     */
    private int bits;

    // required first = 1;
    private ByteString first;
    public boolean hasFirst() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getFirst() {
      return first;
    }

    // required second = 2;
    private ByteString second;
    public boolean hasSecond() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getSecond() {
      return second;
    }

    // required third = 3;
    private ByteString third;
    public boolean hasThird() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public ByteString getThird() {
      return third;
    }

    private void initFields() {
      first = ByteString.EMPTY;
      second = ByteString.EMPTY;
      third = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; a built Triple's fields do not change afterwards.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasFirst()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasSecond()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasThird()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, first);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, second);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, third);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        // Example: first of 5 bytes costs 1 + 1 + 5 = 7; an unset field adds nothing.
        size += CodedOutputStream.computeBytesSize(1, first);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, second);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, third);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static TripleBuilder newBuilder() { return TripleBuilder.create(); }
    public static TripleBuilder newBuilderFrom(Triple prototype) {
      // Starts from an empty builder, so the result holds exactly the prototype's set fields.
      return newBuilder().mergeTriple(prototype);
    }

    /**
     * Builder for Triple; its mask bits match the message's one to one.
     */
    public static final class TripleBuilder extends AbstractMessageLite.Builder
      implements TripleOrBuilder {
      private TripleBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static TripleBuilder create() {
        return new TripleBuilder();
      }

      public TripleBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; the two builders are
        // then independent.
        return create().mergeTriple(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when any of the three fields is
        // missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public TripleBuilder clear() {
        // Clearing the mask makes every has-method false again.
        bits = 0;
        first = ByteString.EMPTY;
        second = ByteString.EMPTY;
        third = ByteString.EMPTY;
        return this;
      }

      @Override
      public Triple buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Triple getDefaultInstanceForType() {
        return Triple.getDefaultInstance();
      }

      @Override
      protected TripleBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeTriple((Triple) message);
      }

      private int bits;

      // required first = 1;
      private ByteString first = ByteString.EMPTY;
      public boolean hasFirst() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public TripleBuilder setFirst(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        first = newValue;

        return this;
      }

      // required second = 2;
      private ByteString second = ByteString.EMPTY;
      public boolean hasSecond() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public TripleBuilder setSecond(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        second = newValue;

        return this;
      }

      // required third = 3;
      private ByteString third = ByteString.EMPTY;
      public boolean hasThird() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public TripleBuilder setThird(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000004;
        third = newValue;

        return this;
      }

      public TripleBuilder mergeTriple(Triple prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Triple.getDefaultInstance()) return this;
        // Only set fields overwrite; unset ones leave this builder's values alone.
        if (prototype.hasFirst()) {
          setFirst(prototype.getFirst());
        }
        if (prototype.hasSecond()) {
          setSecond(prototype.getSecond());
        }
        if (prototype.hasThird()) {
          setThird(prototype.getThird());
        }
        return this;
      }

      public TripleBuilder mergeFrom(CodedInputStream input,
                                     ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tags 10, 18 and 26 are fields 1, 2 and 3 with wire type 2.
            case 10: {
              bits |= 0x00000001;
              first = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              second = input.readBytes();
              break;
            }
            case 26: {
              bits |= 0x00000004;
              third = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasFirst()) return false;
        if (!hasSecond()) return false;
        if (!hasThird()) return false;
        return true;
      }

      public Triple buildChecked() {
        Triple result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Triple buildUnchecked() {
        Triple result = new Triple(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.first = first;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.second = second;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.third = third;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives all three fields ByteString.EMPTY.
      defaultInstance = new Triple(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Triple and TripleBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface TripleOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of six required fields: term, filter, cursor and sort as byte strings, limit as int32
   * and offset as int64. It is complete only when all six are set.
   */
  public static final class Query extends AbstractMessageLite 
                              implements QueryOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Query(QueryBuilder builder) { super(); }
    private Query(boolean noInit) {}
    private static final Query defaultInstance;
    public static Query getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public QueryBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Query getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Query> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Query>(defaultInstance);
    }

    public QueryBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 term, 0x02 filter, 0x04 limit, 0x08 cursor, 0x10 sort, 0x20 offset; the
     * builder uses the same layout.
     */
    private int bits;

    // required term = 1;
    private ByteString term;
    public boolean hasTerm() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getTerm() {
      return term;
    }

    // required filter = 2;
    private ByteString filter;
    public boolean hasFilter() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getFilter() {
      return filter;
    }

    // required limit = 3;
    private int limit;
    public boolean hasLimit() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public int getLimit() {
      // Returns 0 when unset; hasLimit tells a real zero apart from a missing value.
      return limit;
    }

    // required cursor = 4;
    private ByteString cursor;
    public boolean hasCursor() {
      return ((bits & 0x00000008) == 0x00000008);
    }
    public ByteString getCursor() {
      return cursor;
    }

    // required sort = 5;
    private ByteString sort;
    public boolean hasSort() {
      return ((bits & 0x00000010) == 0x00000010);
    }
    public ByteString getSort() {
      return sort;
    }

    // required offset = 6;
    private long offset;
    public boolean hasOffset() {
      return ((bits & 0x00000020) == 0x00000020);
    }
    public long getOffset() {
      // Returns 0 when unset; check hasOffset to tell the cases apart.
      return offset;
    }

    private void initFields() {
      term = ByteString.EMPTY;
      filter = ByteString.EMPTY;
      // The default carries 0 for both numbers with their presence bits clear.
      limit = 0;
      cursor = ByteString.EMPTY;
      sort = ByteString.EMPTY;
      offset = 0L;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; a built Query's fields do not change afterwards.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasTerm()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasFilter()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasLimit()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCursor()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasSort()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasOffset()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, term);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, filter);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // int32 as a varint; a negative limit is sign-extended and takes 10 bytes after the tag.
        output.writeInt32(3, limit);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, cursor);
      }
      if (((bits & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, sort);
      }
      if (((bits & 0x00000020) == 0x00000020)) {
        // int64 as a varint; a negative offset also takes 10 bytes.
        output.writeInt64(6, offset);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, term);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, filter);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // Example: limit 5 costs 1 + 1 = 2 bytes, limit -1 costs 1 + 10 = 11.
        size += CodedOutputStream.computeInt32Size(3, limit);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeBytesSize(4, cursor);
      }
      if (((bits & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream.computeBytesSize(5, sort);
      }
      if (((bits & 0x00000020) == 0x00000020)) {
        // Example: offset 300 costs 1 + 2 = 3 bytes.
        size += CodedOutputStream.computeInt64Size(6, offset);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Fails with InvalidProtocolBufferException on malformed bytes or when any of the six fields
     * is missing; unknown fields are skipped and not kept.
     */
    public static Query parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      // The cast is needed because the runtime's mergeFrom(byte[]) returns the base builder type.
      return ((QueryBuilder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static QueryBuilder newBuilder() { return QueryBuilder.create(); }
    public static QueryBuilder newBuilderFrom(Query prototype) {
      return newBuilder().mergeQuery(prototype);
    }

    /**
     * Builder for Query; its mask bits match the message's one to one.
     */
    public static final class QueryBuilder extends AbstractMessageLite.Builder
      implements QueryOrBuilder {
      private QueryBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static QueryBuilder create() {
        return new QueryBuilder();
      }

      public QueryBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; the two builders are
        // then independent.
        return create().mergeQuery(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when any required field is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public QueryBuilder clear() {
        // Clearing the mask makes every has-method false again, including for the numeric fields
        // reset to 0.
        bits = 0;
        term = ByteString.EMPTY;
        filter = ByteString.EMPTY;
        limit = 0;
        cursor = ByteString.EMPTY;
        sort = ByteString.EMPTY;
        offset = 0L;
        return this;
      }

      @Override
      public Query buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Query getDefaultInstanceForType() {
        return Query.getDefaultInstance();
      }

      @Override
      protected QueryBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeQuery((Query) message);
      }

      private int bits;

      // required term = 1;
      private ByteString term = ByteString.EMPTY;
      public boolean hasTerm() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public QueryBuilder setTerm(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        term = newValue;

        return this;
      }

      // required filter = 2;
      private ByteString filter = ByteString.EMPTY;
      public boolean hasFilter() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public QueryBuilder setFilter(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        filter = newValue;

        return this;
      }

      // required limit = 3;
      private int limit;
      public boolean hasLimit() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public QueryBuilder setLimit(int newValue) {
        // A primitive needs no null check; setting 0 still marks limit as present.
        bits |= 0x00000004;
        limit = newValue;

        return this;
      }

      // required cursor = 4;
      private ByteString cursor = ByteString.EMPTY;
      public boolean hasCursor() {
        return ((bits & 0x00000008) == 0x00000008);
      }
      public QueryBuilder setCursor(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000008;
        cursor = newValue;

        return this;
      }

      // required sort = 5;
      private ByteString sort = ByteString.EMPTY;
      public boolean hasSort() {
        return ((bits & 0x00000010) == 0x00000010);
      }
      public QueryBuilder setSort(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000010;
        sort = newValue;

        return this;
      }

      // required offset = 6;
      private long offset;
      public boolean hasOffset() {
        return ((bits & 0x00000020) == 0x00000020);
      }
      public QueryBuilder setOffset(long newValue) {
        // Setting 0 still marks offset as present.
        bits |= 0x00000020;
        offset = newValue;

        return this;
      }

      public QueryBuilder mergeQuery(Query prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Query.getDefaultInstance()) return this;
        if (prototype.hasTerm()) {
          setTerm(prototype.getTerm());
        }
        if (prototype.hasFilter()) {
          setFilter(prototype.getFilter());
        }
        // Copied only when set, so a prototype's unset limit keeps this builder's value even if it
        // is nonzero.
        if (prototype.hasLimit()) {
          setLimit(prototype.getLimit());
        }
        if (prototype.hasCursor()) {
          setCursor(prototype.getCursor());
        }
        if (prototype.hasSort()) {
          setSort(prototype.getSort());
        }
        if (prototype.hasOffset()) {
          setOffset(prototype.getOffset());
        }
        return this;
      }

      public QueryBuilder mergeFrom(CodedInputStream input,
                                    ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tags 10 and 18 are fields 1 and 2 as length-prefixed bytes.
            case 10: {
              bits |= 0x00000001;
              term = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              filter = input.readBytes();
              break;
            }
            // Tag 24 = (3 << 3) | 0, a varint read as int32.
            case 24: {
              bits |= 0x00000004;
              limit = input.readInt32();
              break;
            }
            // Tag 34 = (4 << 3) | 2, cursor bytes.
            case 34: {
              bits |= 0x00000008;
              cursor = input.readBytes();
              break;
            }
            // Tag 42 = (5 << 3) | 2, sort bytes.
            case 42: {
              bits |= 0x00000010;
              sort = input.readBytes();
              break;
            }
            // Tag 48 = (6 << 3) | 0, a varint read as int64.
            case 48: {
              bits |= 0x00000020;
              offset = input.readInt64();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasTerm()) return false;
        if (!hasFilter()) return false;
        if (!hasLimit()) return false;
        if (!hasCursor()) return false;
        if (!hasSort()) return false;
        if (!hasOffset()) return false;
        return true;
      }

      public Query buildChecked() {
        Query result = buildUnchecked();
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by parseFrom so that missing fields raise the checked InvalidProtocolBufferException
       * instead of the unchecked one from buildChecked.
       */
      private Query buildParsed() throws InvalidProtocolBufferException {
        Query result = buildUnchecked();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return result;
      }

      public Query buildUnchecked() {
        Query result = new Query(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.term = term;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.filter = filter;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.limit = limit;
        if ((from_bits & 0x00000008) != 0) {
          to_bits |= 0x00000008;
        }
        result.cursor = cursor;
        if ((from_bits & 0x00000010) != 0) {
          to_bits |= 0x00000010;
        }
        result.sort = sort;
        if ((from_bits & 0x00000020) != 0) {
          to_bits |= 0x00000020;
        }
        result.offset = offset;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives empty strings and zeros with no bits set.
      defaultInstance = new Query(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Query and QueryBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface QueryOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of four required fields: key, value and extra as byte strings and version as int32. It
   * is complete only when all four are set.
   */
  public static final class Config extends AbstractMessageLite 
                              implements ConfigOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Config(ConfigBuilder builder) { super(); }
    private Config(boolean noInit) {}
    private static final Config defaultInstance;
    public static Config getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public ConfigBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Config getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Config> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Config>(defaultInstance);
    }

    public ConfigBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 key, 0x02 value, 0x04 version, 0x08 extra; the builder uses the same
     * layout.
     */
    private int bits;

    // required key = 1;
    private ByteString key;
    public boolean hasKey() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getKey() {
      return key;
    }

    // required value = 2;
    private ByteString value;
    public boolean hasValue() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getValue() {
      return value;
    }

    // required version = 3;
    private int version;
    public boolean hasVersion() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public int getVersion() {
      // Returns 0 when unset; hasVersion tells a real zero apart from a missing value.
      return version;
    }

    // required extra = 4;
    private ByteString extra;
    public boolean hasExtra() {
      return ((bits & 0x00000008) == 0x00000008);
    }
    public ByteString getExtra() {
      return extra;
    }

    private void initFields() {
      key = ByteString.EMPTY;
      value = ByteString.EMPTY;
      version = 0;
      extra = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; a built Config's fields do not change afterwards.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasKey()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasValue()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasVersion()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasExtra()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, key);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, value);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // int32 as a varint; a negative version takes 10 bytes after its tag.
        output.writeInt32(3, version);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, extra);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, key);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, value);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        // Example: version 1 costs 2 bytes, version -1 costs 11.
        size += CodedOutputStream.computeInt32Size(3, version);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeBytesSize(4, extra);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static ConfigBuilder newBuilder() { return ConfigBuilder.create(); }
    public static ConfigBuilder newBuilderFrom(Config prototype) {
      // Starts from an empty builder, so the result holds exactly the prototype's set fields.
      return newBuilder().mergeConfig(prototype);
    }

    /**
     * Builder for Config; its mask bits match the message's one to one.
     */
    public static final class ConfigBuilder extends AbstractMessageLite.Builder
      implements ConfigOrBuilder {
      private ConfigBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static ConfigBuilder create() {
        return new ConfigBuilder();
      }

      public ConfigBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; the two builders are
        // then independent.
        return create().mergeConfig(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when any of the four fields is
        // missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public ConfigBuilder clear() {
        // Clearing the mask makes every has-method false again.
        bits = 0;
        key = ByteString.EMPTY;
        value = ByteString.EMPTY;
        version = 0;
        extra = ByteString.EMPTY;
        return this;
      }

      @Override
      public Config buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Config getDefaultInstanceForType() {
        return Config.getDefaultInstance();
      }

      @Override
      protected ConfigBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeConfig((Config) message);
      }

      private int bits;

      // required key = 1;
      private ByteString key = ByteString.EMPTY;
      public boolean hasKey() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public ConfigBuilder setKey(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        key = newValue;

        return this;
      }

      // required value = 2;
      private ByteString value = ByteString.EMPTY;
      public boolean hasValue() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public ConfigBuilder setValue(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        value = newValue;

        return this;
      }

      // required version = 3;
      private int version;
      public boolean hasVersion() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public ConfigBuilder setVersion(int newValue) {
        // A primitive needs no null check; setting 0 still marks version as present.
        bits |= 0x00000004;
        version = newValue;

        return this;
      }

      // required extra = 4;
      private ByteString extra = ByteString.EMPTY;
      public boolean hasExtra() {
        return ((bits & 0x00000008) == 0x00000008);
      }
      public ConfigBuilder setExtra(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000008;
        extra = newValue;

        return this;
      }

      public ConfigBuilder mergeConfig(Config prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Config.getDefaultInstance()) return this;
        if (prototype.hasKey()) {
          setKey(prototype.getKey());
        }
        if (prototype.hasValue()) {
          setValue(prototype.getValue());
        }
        // Copied only when set, so a prototype's unset version keeps this builder's value.
        if (prototype.hasVersion()) {
          setVersion(prototype.getVersion());
        }
        if (prototype.hasExtra()) {
          setExtra(prototype.getExtra());
        }
        return this;
      }

      public ConfigBuilder mergeFrom(CodedInputStream input,
                                     ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tags 10 and 18 are fields 1 and 2 as length-prefixed bytes.
            case 10: {
              bits |= 0x00000001;
              key = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              value = input.readBytes();
              break;
            }
            // Tag 24 = (3 << 3) | 0, a varint read as int32.
            case 24: {
              bits |= 0x00000004;
              version = input.readInt32();
              break;
            }
            // Tag 34 = (4 << 3) | 2, extra bytes.
            case 34: {
              bits |= 0x00000008;
              extra = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasKey()) return false;
        if (!hasValue()) return false;
        if (!hasVersion()) return false;
        if (!hasExtra()) return false;
        return true;
      }

      public Config buildChecked() {
        Config result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Config buildUnchecked() {
        Config result = new Config(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.key = key;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.value = value;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.version = version;
        if ((from_bits & 0x00000008) != 0) {
          to_bits |= 0x00000008;
        }
        result.extra = extra;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives empty strings and version 0 with no bits set.
      defaultInstance = new Config(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Config and ConfigBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface ConfigOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message of three required byte strings, name, data and tag, and three optional numbers, count,
   * size and timestamp. Only the three byte strings decide completeness.
   */
  public static final class Record extends AbstractMessageLite 
                             implements RecordOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns every field and the mask right after construction.
     */
    private Record(RecordBuilder builder) { super(); }
    private Record(boolean noInit) {}
    private static final Record defaultInstance;
    public static Record getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public RecordBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Record getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Record> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Record>(defaultInstance);
    }

    public RecordBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 name, 0x02 data, 0x04 tag, 0x08 count, 0x10 size, 0x20 timestamp; the
     * builder uses the same layout.
     */
    private int bits;

    // required name = 1;
    private ByteString name;
    public boolean hasName() {
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getName() {
      return name;
    }

    // required data = 2;
    private ByteString data;
    public boolean hasData() {
      return ((bits & 0x00000002) == 0x00000002);
    }
    public ByteString getData() {
      return data;
    }

    // required tag = 3;
    private ByteString tag;
    public boolean hasTag() {
      return ((bits & 0x00000004) == 0x00000004);
    }
    public ByteString getTag() {
      return tag;
    }

    // optional count = 4;
    private int count;
    public boolean hasCount() {
      // Optional: false here does not make the Record incomplete.
      return ((bits & 0x00000008) == 0x00000008);
    }
    public int getCount() {
      return count;
    }

    // optional size = 5;
    private int size;
    public boolean hasSize() {
      // Optional, like count.
      return ((bits & 0x00000010) == 0x00000010);
    }
    public int getSize() {
      return size;
    }

    // optional timestamp = 6;
    private long timestamp;
    public boolean hasTimestamp() {
      // Optional, like count.
      return ((bits & 0x00000020) == 0x00000020);
    }
    public long getTimestamp() {
      return timestamp;
    }

    private void initFields() {
      name = ByteString.EMPTY;
      data = ByteString.EMPTY;
      tag = ByteString.EMPTY;
      count = 0;
      size = 0;
      timestamp = 0L;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; only name, data and tag are checked below.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasData()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasTag()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, name);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, data);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, tag);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        // Optional numbers are written only when set, so an unset count is absent rather than 0 on
        // the wire.
        output.writeInt32(4, count);
      }
      if (((bits & 0x00000010) == 0x00000010)) {
        output.writeInt32(5, size);
      }
      if (((bits & 0x00000020) == 0x00000020)) {
        // int64 as a varint; a negative timestamp takes 10 bytes after its tag.
        output.writeInt64(6, timestamp);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      // The local size shadows the field of the same name for the rest of this method.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, name);
      }
      if (((bits & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, data);
      }
      if (((bits & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, tag);
      }
      if (((bits & 0x00000008) == 0x00000008)) {
        // Example: count 7 costs 1 + 1 = 2 bytes.
        size += CodedOutputStream.computeInt32Size(4, count);
      }
      if (((bits & 0x00000010) == 0x00000010)) {
        // this.size reads the field; the bare name here is the running total, which would
        // otherwise be encoded instead.
        size += CodedOutputStream.computeInt32Size(5, this.size);
      }
      if (((bits & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream.computeInt64Size(6, timestamp);
      }
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Fails with InvalidProtocolBufferException on malformed bytes or when name, data or tag is
     * missing; the optional numbers may be absent.
     */
    public static Record parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      // The cast is needed because the runtime's mergeFrom(byte[]) returns the base builder type.
      return ((RecordBuilder)newBuilder().mergeFrom(data)).buildParsed();
    }

    public static RecordBuilder newBuilder() { return RecordBuilder.create(); }
    public static RecordBuilder newBuilderFrom(Record prototype) {
      return newBuilder().mergeRecord(prototype);
    }

    /**
     * Builder for Record; its mask bits match the message's one to one.
     */
    public static final class RecordBuilder extends AbstractMessageLite.Builder
      implements RecordOrBuilder {
      private RecordBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static RecordBuilder create() {
        return new RecordBuilder();
      }

      public RecordBuilder cloneBuilder() {
        // Snapshots the current fields and merges them into a new builder; the two builders are
        // then independent.
        return create().mergeRecord(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when name, data or tag is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public RecordBuilder clear() {
        // Clearing the mask makes every has-method false again, including for the optional
        // numbers.
        bits = 0;
        name = ByteString.EMPTY;
        data = ByteString.EMPTY;
        tag = ByteString.EMPTY;
        count = 0;
        size = 0;
        timestamp = 0L;
        return this;
      }

      @Override
      public Record buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Record getDefaultInstanceForType() {
        return Record.getDefaultInstance();
      }

      @Override
      protected RecordBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeRecord((Record) message);
      }

      private int bits;

      // required name = 1;
      private ByteString name = ByteString.EMPTY;
      public boolean hasName() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public RecordBuilder setName(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        name = newValue;

        return this;
      }

      // required data = 2;
      private ByteString data = ByteString.EMPTY;
      public boolean hasData() {
        return ((bits & 0x00000002) == 0x00000002);
      }
      public RecordBuilder setData(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000002;
        data = newValue;

        return this;
      }

      // required tag = 3;
      private ByteString tag = ByteString.EMPTY;
      public boolean hasTag() {
        return ((bits & 0x00000004) == 0x00000004);
      }
      public RecordBuilder setTag(ByteString newValue) {
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000004;
        tag = newValue;

        return this;
      }

      // optional count = 4;
      private int count;
      /**
       * Marks count present even for 0; isInitialized ignores it either way.
       */
      public RecordBuilder setCount(int newValue) {
        bits |= 0x00000008;
        count = newValue;

        return this;
      }

      // optional size = 5;
      private int size;
      /**
       * Marks size present even for 0.
       */
      public RecordBuilder setSize(int newValue) {
        bits |= 0x00000010;
        size = newValue;

        return this;
      }

      // optional timestamp = 6;
      private long timestamp;
      /**
       * Marks timestamp present even for 0.
       */
      public RecordBuilder setTimestamp(long newValue) {
        bits |= 0x00000020;
        timestamp = newValue;

        return this;
      }

      public RecordBuilder mergeRecord(Record prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Record.getDefaultInstance()) return this;
        if (prototype.hasName()) {
          setName(prototype.getName());
        }
        if (prototype.hasData()) {
          setData(prototype.getData());
        }
        if (prototype.hasTag()) {
          setTag(prototype.getTag());
        }
        // Optional numbers are copied only when set, so an unset count keeps this builder's value.
        if (prototype.hasCount()) {
          setCount(prototype.getCount());
        }
        if (prototype.hasSize()) {
          setSize(prototype.getSize());
        }
        if (prototype.hasTimestamp()) {
          setTimestamp(prototype.getTimestamp());
        }
        return this;
      }

      public RecordBuilder mergeFrom(CodedInputStream input,
                                     ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated tag replaces the earlier value.
        while (true) {
          // This local shadows the tag field, which is why the field is written as this.tag below.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped and not kept.
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Tags 10 and 18 are fields 1 and 2 as length-prefixed bytes.
            case 10: {
              bits |= 0x00000001;
              name = input.readBytes();
              break;
            }
            case 18: {
              bits |= 0x00000002;
              data = input.readBytes();
              break;
            }
            // Tag 26 = (3 << 3) | 2, the tag field's bytes.
            case 26: {
              bits |= 0x00000004;
              this.tag = input.readBytes();
              break;
            }
            // Tag 32 = (4 << 3) | 0, a varint read as int32.
            case 32: {
              bits |= 0x00000008;
              count = input.readInt32();
              break;
            }
            // Tag 40 = (5 << 3) | 0, another int32 varint.
            case 40: {
              bits |= 0x00000010;
              size = input.readInt32();
              break;
            }
            // Tag 48 = (6 << 3) | 0, a varint read as int64.
            case 48: {
              bits |= 0x00000020;
              timestamp = input.readInt64();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasName()) return false;
        if (!hasData()) return false;
        if (!hasTag()) return false;
        return true;
      }

      public Record buildChecked() {
        Record result = buildUnchecked();
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      /**
       * Used by parseFrom so that missing fields raise the checked InvalidProtocolBufferException
       * instead of the unchecked one from buildChecked.
       */
      private Record buildParsed() throws InvalidProtocolBufferException {
        Record result = buildUnchecked();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result)
            .asInvalidProtocolBufferException();
        }
        return result;
      }

      public Record buildUnchecked() {
        Record result = new Record(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit layout on both sides, so each bit copies across unchanged, optional ones
        // included.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.name = name;
        if ((from_bits & 0x00000002) != 0) {
          to_bits |= 0x00000002;
        }
        result.data = data;
        if ((from_bits & 0x00000004) != 0) {
          to_bits |= 0x00000004;
        }
        result.tag = tag;
        if ((from_bits & 0x00000008) != 0) {
          to_bits |= 0x00000008;
        }
        result.count = count;
        if ((from_bits & 0x00000010) != 0) {
          to_bits |= 0x00000010;
        }
        result.size = size;
        if ((from_bits & 0x00000020) != 0) {
          to_bits |= 0x00000020;
        }
        result.timestamp = timestamp;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives empty strings and zeros with no bits set.
      defaultInstance = new Record(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Record and RecordBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface RecordOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Message with one required byte string, payload, encoded as field 1. It is built by
   * HeaderBuilder and shares HeaderOrBuilder with it.
   */
  public static final class Header2 extends AbstractMessageLite 
                             implements HeaderOrBuilder 
  {
    /**
     * Called from buildUnchecked, which assigns payload and the mask right after construction.
     */
    private Header2(HeaderBuilder builder) { super(); }
    private Header2(boolean noInit) {}
    private static final Header2 defaultInstance;
    public static Header2 getDefaultInstance() { return defaultInstance; }

    @Override
    public MessageLite.Builder toBuilder() {
      return builderCopy();
    }

    // The rest of the runtime's MessageLite contract.
    @Override
    public HeaderBuilder newBuilderForType() {
      return newBuilder();
    }

    @Override
    public Header2 getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public Parser<Header2> getParserForType() {
      // A new parser per call, bound to the default instance only to create builders.
      return new MessageParser<Header2>(defaultInstance);
    }

    public HeaderBuilder builderCopy() {
      return newBuilderFrom(this);
    }

    /**
     * Message mask: 0x01 payload; the builder uses the same bit.
     */
    private int bits;

    // required payload = 1;
    private ByteString payload;
    public boolean hasPayload() {
      // An explicitly set empty payload still reports true.
      return ((bits & 0x00000001) == 0x00000001);
    }
    public ByteString getPayload() {
      return payload;
    }

    private void initFields() {
      payload = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;
    /**
     * Result cached after the first call; only payload is checked.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasPayload()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bits & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, payload);
      }
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bits & 0x00000001) == 0x00000001)) {
        // Example: a 10-byte payload costs 1 + 1 + 10 = 12 bytes.
        size += CodedOutputStream.computeBytesSize(1, payload);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static HeaderBuilder newBuilder() { return HeaderBuilder.create(); }
    public static HeaderBuilder newBuilderFrom(Header2 prototype) {
      // Starts from an empty builder, so the result has payload only if the prototype does.
      return newBuilder().mergeHeader(prototype);
    }

    /**
     * Builder for Header2; it collects payload and builds through buildUnchecked, buildChecked or
     * build.
     */
    public static final class HeaderBuilder extends AbstractMessageLite.Builder
      implements HeaderOrBuilder {
      private HeaderBuilder() {
        ensureInit();
      }

      // Initialization hook; nothing to prepare.
      private void ensureInit() {}

      private static HeaderBuilder create() {
        return new HeaderBuilder();
      }

      public HeaderBuilder cloneBuilder() {
        // Snapshots the current payload and merges it into a new builder; the two builders are
        // then independent.
        return create().mergeHeader(buildUnchecked());
      }

      @Override
      public MessageLite build() {
        // Throws the unchecked UninitializedMessageException when payload is missing.
        return buildChecked();
      }

      public AbstractMessageLite.Builder clone_2() {
        // Same result as clone.
        return cloneBuilder();
      }

      @Override
      public AbstractMessageLite.Builder clone() {
        return cloneBuilder();
      }

      // The rest of the runtime's Builder contract.
      @Override
      public HeaderBuilder clear() {
        // Clearing the mask makes hasPayload false again.
        bits = 0;
        payload = ByteString.EMPTY;
        return this;
      }

      @Override
      public Header2 buildPartial() {
        // No completeness check; MessageParser uses this for partial results.
        return buildUnchecked();
      }

      @Override
      public Header2 getDefaultInstanceForType() {
        return Header2.getDefaultInstance();
      }

      @Override
      protected HeaderBuilder internalMergeFrom(AbstractMessageLite message) {
        return mergeHeader((Header2) message);
      }

      private int bits;

      // required payload = 1;
      private ByteString payload = ByteString.EMPTY;
      public boolean hasPayload() {
        return ((bits & 0x00000001) == 0x00000001);
      }
      public HeaderBuilder setPayload(ByteString newValue) {
        // Null is rejected before the bit or value changes.
        if (newValue == null) {
          throw new NullPointerException();
        }
        bits |= 0x00000001;
        payload = newValue;

        return this;
      }

      public HeaderBuilder mergeHeader(Header2 prototype) {
        // Identity check against the empty default, which would add nothing.
        if (prototype == Header2.getDefaultInstance()) return this;
        if (prototype.hasPayload()) {
          setPayload(prototype.getPayload());
        }
        return this;
      }

      public HeaderBuilder mergeFrom(CodedInputStream input,
                                     ExtensionRegistryLite extensions)
          throws IOException {
        // Reads one field per iteration; a repeated field 1 replaces the earlier payload.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 marks the end of the input or of the current length limit.
            case 0:
              
              return this;
            default: {
              if (!input.skipField(tag)) {
                return this;
              }
              break;
            }
            // Only field 1 is known here. Every other tag is skipped by the input.
            case 10: {
              // Tag 10 = (1 << 3) | 2, the payload as length-prefixed bytes.
              bits |= 0x00000001;
              payload = input.readBytes();
              break;
            }
          }
        }
      }


      public final boolean isInitialized() {
        // Same rule as the message's check, uncached because the builder can still change.
        if (!hasPayload()) return false;
        return true;
      }

      public Header2 buildChecked() {
        Header2 result = buildUnchecked();
        // The exception is created from the built result; the builder keeps its state.
        if (!result.isInitialized()) throw newUninitializedMessageException(result);
        return result;
      }

      public Header2 buildUnchecked() {
        Header2 result = new Header2(this);
        int from_bits = bits;
        int to_bits = 0;
        // Same bit on both sides, so presence copies across unchanged.
        if ((from_bits & 0x00000001) != 0) {
          to_bits |= 0x00000001;
        }
        result.payload = payload;
        result.bits = to_bits;
        return result;
      }
    }

    static {
      // Built once at class load; initFields gives payload ByteString.EMPTY with its bit clear.
      defaultInstance = new Header2(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Shared type for Header2 and HeaderBuilder; it adds nothing beyond MessageLiteOrBuilder.
   */
  public static interface HeaderOrBuilder extends MessageLiteOrBuilder {
  }
}
