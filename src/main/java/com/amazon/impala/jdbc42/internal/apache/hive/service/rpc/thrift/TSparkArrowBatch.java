/*
 * Carries one Thrift struct holding a binary batch payload and a 64-bit row count, both required,
 * and moves it to and from a Thrift protocol. read and write pass through scheme(), which picks a
 * field-tagged standard scheme or a compact positional tuple scheme from the protocol's scheme
 * class. The batch counts as set when its reference is non-null, while rowCount, a primitive,
 * keeps its set state in bit 0 of __isset_bitfield, so setters, unsetters, clear and both read
 * paths must keep that bit in step. Java serialization goes through the same write and read path,
 * using the compact protocol over the object streams.
 */
package com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift;

public class TSparkArrowBatch implements com.amazon.impala.jdbc42.internal.apache.thrift.TBase<TSparkArrowBatch, TSparkArrowBatch._Fields>, java.io.Serializable, Cloneable, Comparable<TSparkArrowBatch> {
  /**
   * Name written by the standard scheme's writeStructBegin.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TStruct STRUCT_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TStruct("TSparkArrowBatch");

  /**
   * The ids 1 and 2 and the wire types STRING and I64 must match the _Fields constants and the
   * case labels in the standard scheme's read switch, or fields will be skipped on read.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField BATCH_FIELD_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField("batch", com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING, (short)1);
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField ROW_COUNT_FIELD_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField("rowCount", com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, (short)2);

  /**
   * One factory per scheme kind, shared by all instances; scheme() chooses between them for each
   * call.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new TSparkArrowBatchStandardSchemeFactory();
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new TSparkArrowBatchTupleSchemeFactory();

  /**
   * Null here is the only marker for "unset"; there is no bit for batch.
   */
  private @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable java.nio.ByteBuffer batch; // required
  /**
   * A primitive cannot be null, so whether this holds a real value is tracked in __isset_bitfield,
   * not by the value itself.
   */
  private long rowCount; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements com.amazon.impala.jdbc42.internal.apache.thrift.TFieldIdEnum {
    BATCH((short)1, "batch"),
    ROW_COUNT((short)2, "rowCount");

    /**
     * Filled once from every constant in the static block below; findByName returns null for any
     * name not in it.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // These literal ids must mirror the ids passed to each constant's constructor.
      switch(fieldId) {
        case 1: // BATCH
          return BATCH;
        case 2: // ROW_COUNT
          return ROW_COUNT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example findByThriftIdOrThrow(3) finds nothing and throws with the message "Field 3
      // doesn't exist!".
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __ROWCOUNT_ISSET_ID = 0;
  /**
   * Only bit __ROWCOUNT_ISSET_ID (0) is used; it is tested and changed through EncodingUtils.
   */
  private byte __isset_bitfield = 0;
  public static final java.util.Map<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // An EnumMap keyed by _Fields, marking both fields REQUIRED; the true flag on the STRING entry
    // marks it as binary. The map is wrapped unmodifiable and registered for this class when the
    // class loads.
    java.util.Map<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.BATCH, new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("batch", com.amazon.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.REQUIRED, 
        new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING        , true)));
    tmpMap.put(_Fields.ROW_COUNT, new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("rowCount", com.amazon.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.REQUIRED, 
        new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(TSparkArrowBatch.class, metaDataMap);
  }

  /**
   * Leaves batch null and rowCount 0 with its bit clear, so validate, and therefore the standard
   * write, throws until both are set.
   */
  public TSparkArrowBatch() {
  }

  public TSparkArrowBatch(
    java.nio.ByteBuffer batch,
    long rowCount)
  {
    this();
    this.batch = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.copyBinary(batch);
    this.rowCount = rowCount;
    // The bit is set here, so a row count of 0 passed in still counts as set.
    setRowCountIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TSparkArrowBatch(TSparkArrowBatch other) {
    // Copying the bitfield first carries over rowCount's set state; batch is only copied when set,
    // otherwise it stays null.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetBatch()) {
      this.batch = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.copyBinary(other.batch);
    }
    this.rowCount = other.rowCount;
  }

  public TSparkArrowBatch deepCopy() {
    return new TSparkArrowBatch(this);
  }

  @Override
  public void clear() {
    // Clears both fields; rowCount is also zeroed, since clearing its bit alone would leave the
    // old number in place.
    this.batch = null;
    setRowCountIsSet(false);
    this.rowCount = 0;
  }

  public byte[] getBatch() {
    // Reading has a side effect: the stored buffer is replaced by the result of rightSize passed
    // through setBatch before its backing array is returned.
    setBatch(com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.rightSize(batch));
    return batch == null ? null : batch.array();
  }

  public java.nio.ByteBuffer bufferForBatch() {
    return com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.copyBinary(batch);
  }

  public void setBatch(byte[] batch) {
    // The array is cloned before wrapping, so later changes to the caller's array do not reach
    // this struct.
    this.batch = batch == null ? (java.nio.ByteBuffer)null   : java.nio.ByteBuffer.wrap(batch.clone());
  }

  public void setBatch(@com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable java.nio.ByteBuffer batch) {
    this.batch = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.copyBinary(batch);
  }

  public void unsetBatch() {
    this.batch = null;
  }

  /** Returns true if field batch is set (has been assigned a value) and false otherwise */
  public boolean isSetBatch() {
    return this.batch != null;
  }

  public void setBatchIsSet(boolean value) {
    // Passing true does nothing; the field only becomes set once a non-null buffer is assigned,
    // which the readers do before calling this.
    if (!value) {
      this.batch = null;
    }
  }

  public long getRowCount() {
    return this.rowCount;
  }

  public void setRowCount(long rowCount) {
    this.rowCount = rowCount;
    setRowCountIsSet(true);
  }

  public void unsetRowCount() {
    // Clears only the bit; the stored number stays, so getRowCount still returns the old value.
    __isset_bitfield = com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __ROWCOUNT_ISSET_ID);
  }

  /** Returns true if field rowCount is set (has been assigned a value) and false otherwise */
  public boolean isSetRowCount() {
    return com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __ROWCOUNT_ISSET_ID);
  }

  public void setRowCountIsSet(boolean value) {
    __isset_bitfield = com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __ROWCOUNT_ISSET_ID, value);
  }

  /**
   * null unsets either field. BATCH accepts a byte[] or a ByteBuffer, and anything else fails the
   * cast; ROW_COUNT must be a Long, which is unboxed into setRowCount and marks it set.
   */
  public void setFieldValue(_Fields field, @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case BATCH:
      if (value == null) {
        unsetBatch();
      } else {
        if (value instanceof byte[]) {
          setBatch((byte[])value);
        } else {
          setBatch((java.nio.ByteBuffer)value);
        }
      }
      break;

    case ROW_COUNT:
      if (value == null) {
        unsetRowCount();
      } else {
        setRowCount((java.lang.Long)value);
      }
      break;

    }
  }

  @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case BATCH:
      // Goes through getBatch, so it carries the same buffer-replacing side effect.
      return getBatch();

    case ROW_COUNT:
      // Autoboxed to a Long whether or not the bit is set, so an unset row count comes back as its
      // stored number, not null.
      return getRowCount();

    }
    // Reached only for a constant that has no case above; a null field throws from the switch
    // itself.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      // Unlike getFieldValue, a null field is rejected with an explicit IllegalArgumentException.
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case BATCH:
      return isSetBatch();
    case ROW_COUNT:
      return isSetRowCount();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    if (that == null)
      return false;
    if (that instanceof TSparkArrowBatch)
      return this.equals((TSparkArrowBatch)that);
    return false;
  }

  public boolean equals(TSparkArrowBatch that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_batch = true && this.isSetBatch();
    boolean that_present_batch = true && that.isSetBatch();
    if (this_present_batch || that_present_batch) {
      if (!(this_present_batch && that_present_batch))
        return false;
      // ByteBuffer.equals compares the remaining bytes from each buffer's position, not the whole
      // backing array.
      if (!this.batch.equals(that.batch))
        return false;
    }

    // Both flags are hard-wired to true, so rowCount is compared by value alone and its set bit is
    // ignored.
    boolean this_present_rowCount = true;
    boolean that_present_rowCount = true;
    if (this_present_rowCount || that_present_rowCount) {
      if (!(this_present_rowCount && that_present_rowCount))
        return false;
      if (this.rowCount != that.rowCount)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Distinct constants for set and unset batch keep a null batch from hashing like an empty one;
    // rowCount is always mixed in, matching equals.
    hashCode = hashCode * 8191 + ((isSetBatch()) ? 131071 : 524287);
    if (isSetBatch())
      hashCode = hashCode * 8191 + batch.hashCode();

    hashCode = hashCode * 8191 + com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.hashCode(rowCount);

    return hashCode;
  }

  @Override
  public int compareTo(TSparkArrowBatch other) {
    // Objects of different classes are ordered by class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so a struct with an unset field sorts before one
    // where it is set.
    lastComparison = java.lang.Boolean.valueOf(isSetBatch()).compareTo(other.isSetBatch());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBatch()) {
      lastComparison = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.batch, other.batch);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetRowCount()).compareTo(other.isSetRowCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Here rowCount's value is compared only when both have the bit set.
    if (isSetRowCount()) {
      lastComparison = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.rowCount, other.rowCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    // The scheme is chosen per call from the protocol, so the same object can be read with either
    // encoding.
    scheme(iprot).read(iprot, this);
  }

  public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // rowCount is always printed, even when its bit is clear.
    java.lang.StringBuilder sb = new java.lang.StringBuilder("TSparkArrowBatch(");
    boolean first = true;

    sb.append("batch:");
    if (this.batch == null) {
      sb.append("null");
    } else {
      com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.toString(this.batch, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("rowCount:");
    sb.append(this.rowCount);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    // check for required fields
    if (!isSetBatch()) {
      // The message embeds toString, so the partial struct appears in the exception text.
      throw new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException("Required field 'batch' is unset! Struct:" + toString());
    }

    if (!isSetRowCount()) {
      throw new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException("Required field 'rowCount' is unset! Struct:" + toString());
    }
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // TException is wrapped in IOException, the only checked exception writeObject may throw.
      write(new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.amazon.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (com.amazon.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // deserialization skips the constructor, so reset the isset bits here
      __isset_bitfield = 0;
      // The compact protocol reads through the object stream and resets batch and rowCount through
      // the standard scheme, which also validates.
      read(new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.amazon.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (com.amazon.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class TSparkArrowBatchStandardSchemeFactory implements com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory {
    public TSparkArrowBatchStandardScheme getScheme() {
      return new TSparkArrowBatchStandardScheme();
    }
  }

  private static class TSparkArrowBatchStandardScheme extends com.amazon.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme<TSparkArrowBatch> {

    /**
     * Loops until a STOP field. Unknown ids and fields whose type does not match are skipped, a
     * repeated id overwrites the earlier value, and validate then throws if either field never
     * arrived.
     */
    public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot, TSparkArrowBatch struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // BATCH
            if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING) {
              struct.batch = iprot.readBinary();
              // A no-op for true; the non-null result of readBinary is what marks batch as set.
              struct.setBatchIsSet(true);
            } else { 
              com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // ROW_COUNT
            if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64) {
              // Setting the bit after assigning lets a received 0 count as present.
              struct.rowCount = iprot.readI64();
              struct.setRowCountIsSet(true);
            } else { 
              com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot, TSparkArrowBatch struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      // Validation runs before anything is written, so an incomplete struct writes nothing, and
      // the null check below then always passes.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.batch != null) {
        oprot.writeFieldBegin(BATCH_FIELD_DESC);
        oprot.writeBinary(struct.batch);
        oprot.writeFieldEnd();
      }
      // rowCount has no presence check, since validate already required its bit.
      oprot.writeFieldBegin(ROW_COUNT_FIELD_DESC);
      oprot.writeI64(struct.rowCount);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class TSparkArrowBatchTupleSchemeFactory implements com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory {
    public TSparkArrowBatchTupleScheme getScheme() {
      return new TSparkArrowBatchTupleScheme();
    }
  }

  private static class TSparkArrowBatchTupleScheme extends com.amazon.impala.jdbc42.internal.apache.thrift.scheme.TupleScheme<TSparkArrowBatch> {

    @Override
    public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TSparkArrowBatch struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      // The cast fails unless the protocol is a TTupleProtocol. No field headers and no validate
      // call: both values go out in fixed order, batch then rowCount.
      com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol oprot = (com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol) prot;
      oprot.writeBinary(struct.batch);
      oprot.writeI64(struct.rowCount);
    }

    @Override
    public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TSparkArrowBatch struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol iprot = (com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads must follow the write order exactly; both fields are marked set without any
      // validation.
      struct.batch = iprot.readBinary();
      struct.setBatchIsSet(true);
      struct.rowCount = iprot.readI64();
      struct.setRowCountIsSet(true);
    }
  }

  private static <S extends com.amazon.impala.jdbc42.internal.apache.thrift.scheme.IScheme> S scheme(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol proto) {
    // Any protocol whose scheme class is not StandardScheme gets the tuple scheme, and each call
    // returns a new scheme object from the factory.
    return (com.amazon.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
