/*
 * Holds the outcome of a data-modifying statement as a Thrift struct with two fields: a required
 * map from string keys to 64-bit row counts, and an optional 64-bit error count. The map is
 * present when it is non-null, while the count's presence is tracked by a bit in a flag byte
 * because a primitive long has no empty state. read and write pick a serialization scheme from the
 * protocol. The standard scheme writes tagged fields and skips unknown or mistyped ones. The tuple
 * scheme writes the map without headers, followed by a one-bit presence set for the count. Java
 * serialization goes through the compact protocol in writeObject and readObject.
 */
package com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift;

import com.amazon.impala.jdbc42.internal.apache.thrift.annotation.Nullable;
import com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TTupleProtocol;
import com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory;
import com.amazon.impala.jdbc42.internal.apache.thrift.scheme.StandardScheme;
import com.amazon.impala.jdbc42.internal.apache.thrift.scheme.TupleScheme;

/**
 * Result of a DML statement: modified row counts keyed by name and an optional number of row errors.
 */
public class TDmlResult implements com.amazon.impala.jdbc42.internal.apache.thrift.TBase<TDmlResult, TDmlResult._Fields>, java.io.Serializable, Cloneable, Comparable<TDmlResult> {
  /**
   * Struct descriptor passed to writeStructBegin by the standard scheme's write.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TStruct STRUCT_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TStruct("TDmlResult");

  /**
   * Field header for id 1 with type MAP; the standard reader only accepts field 1 when both the id
   * and the MAP type match, and otherwise skips it.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField ROWS_MODIFIED_FIELD_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField("rows_modified", com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP, (short)1);
  /**
   * Field header for id 2 with type I64, checked the same way by the standard reader.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField NUM_ROW_ERRORS_FIELD_DESC = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField("num_row_errors", com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, (short)2);

  /**
   * Both factories are chosen between by scheme(), based on the scheme class the protocol reports.
   */
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new TDmlResultStandardSchemeFactory();
  private static final com.amazon.impala.jdbc42.internal.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new TDmlResultTupleSchemeFactory();

  /**
   * A null map means the field is unset; isSetRows_modified tests only for null, so an empty map
   * still counts as set.
   */
  private @Nullable java.util.Map<java.lang.String,java.lang.Long> rows_modified; // required
  /**
   * A stored 0 cannot be told apart from "never assigned", so presence lives in bit
   * __NUM_ROW_ERRORS_ISSET_ID of __isset_bitfield.
   */
  private long num_row_errors; // optional

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements com.amazon.impala.jdbc42.internal.apache.thrift.TFieldIdEnum {
    /**
     * Each id here must match the id in the matching TField descriptor and the case in
     * findByThriftId, or lookups and wire reads disagree.
     */
    ROWS_MODIFIED((short)1, "rows_modified"),
    NUM_ROW_ERRORS((short)2, "num_row_errors");

    /**
     * Filled once in the static block from every constant; findByName returns null for any name
     * not listed.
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
    @Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Unknown ids return null rather than throwing; fieldForId relies on this.
      switch(fieldId) {
        case 1: // ROWS_MODIFIED
          return ROWS_MODIFIED;
        case 2: // NUM_ROW_ERRORS
          return NUM_ROW_ERRORS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but an unknown id such as 3 raises IllegalArgumentException
      // naming that id.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @Nullable
    public static _Fields findByName(java.lang.String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __NUM_ROW_ERRORS_ISSET_ID = 0;
  /**
   * Bit 0 set means num_row_errors was assigned; the copy constructor copies this byte, and
   * readObject zeroes it before reading.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists NUM_ROW_ERRORS as the struct's only optional field.
   */
  private static final _Fields optionals[] = {_Fields.NUM_ROW_ERRORS};
  public static final java.util.Map<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in constant order; the finished map is wrapped as unmodifiable and
    // registered for this class with FieldMetaData.
    java.util.Map<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ROWS_MODIFIED, new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("rows_modified", com.amazon.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.REQUIRED, 
        new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.MapMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP, 
            new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING), 
            new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64))));
    tmpMap.put(_Fields.NUM_ROW_ERRORS, new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData("num_row_errors", com.amazon.impala.jdbc42.internal.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldValueMetaData(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    com.amazon.impala.jdbc42.internal.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(TDmlResult.class, metaDataMap);
  }

  /**
   * Leaves the map null and the count unset, so validate fails until a map is assigned.
   */
  public TDmlResult() {
  }

  /**
   * Stores the caller's map reference as given; later changes to that map show through this
   * struct, and num_row_errors stays unset.
   */
  public TDmlResult(
    java.util.Map<java.lang.String,java.lang.Long> rows_modified)
  {
    this();
    this.rows_modified = rows_modified;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TDmlResult(TDmlResult other) {
    // Copying the flag byte first carries the count's presence over, so an unset count stays unset
    // in the copy.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetRows_modified()) {
      // Entries go into a new HashMap; keys and values are immutable String and Long, so the copy
      // shares no mutable state with the source.
      java.util.Map<java.lang.String,java.lang.Long> __this__rows_modified = new java.util.HashMap<java.lang.String,java.lang.Long>(other.rows_modified);
      this.rows_modified = __this__rows_modified;
    }
    // Copied even when unset; the flag bit, not the value, decides whether it counts.
    this.num_row_errors = other.num_row_errors;
  }

  @Override
  public TDmlResult deepCopy() {
    return new TDmlResult(this);
  }

  @Override
  public void clear() {
    // Restores the default-constructor state: map null, flag bit cleared and count 0.
    this.rows_modified = null;
    setNum_row_errorsIsSet(false);
    this.num_row_errors = 0;
  }

  /**
   * Returns 0 for both a null map and an empty one, so it cannot tell unset from empty.
   */
  public int getRows_modifiedSize() {
    return (this.rows_modified == null) ? 0 : this.rows_modified.size();
  }

  /**
   * Creates the map lazily on first use; a repeated key replaces the earlier count, e.g.
   * put("a",1) then put("a",4) leaves a=4.
   */
  public void putToRows_modified(java.lang.String key, long val) {
    if (this.rows_modified == null) {
      this.rows_modified = new java.util.HashMap<java.lang.String,java.lang.Long>();
    }
    this.rows_modified.put(key, val);
  }

  @Nullable
  public java.util.Map<java.lang.String,java.lang.Long> getRows_modified() {
    // Returns the live map, not a copy; edits through it change this struct.
    return this.rows_modified;
  }

  /**
   * Passing null makes the field unset.
   */
  public void setRows_modified(@Nullable java.util.Map<java.lang.String,java.lang.Long> rows_modified) {
    this.rows_modified = rows_modified;
  }

  public void unsetRows_modified() {
    this.rows_modified = null;
  }

  /** Returns true if field rows_modified is set (has been assigned a value) and false otherwise */
  public boolean isSetRows_modified() {
    return this.rows_modified != null;
  }

  /**
   * Only false has an effect; true does nothing because presence follows whether the map is
   * non-null.
   */
  public void setRows_modifiedIsSet(boolean value) {
    if (!value) {
      this.rows_modified = null;
    }
  }

  public long getNum_row_errors() {
    return this.num_row_errors;
  }

  /**
   * Sets the flag as well, so an explicit 0 counts as present, unlike the default 0.
   */
  public void setNum_row_errors(long num_row_errors) {
    this.num_row_errors = num_row_errors;
    setNum_row_errorsIsSet(true);
  }

  /**
   * Clears only the flag; the stored value stays. After setNum_row_errors(5) then unset, the
   * getter still returns 5 but isSetNum_row_errors is false.
   */
  public void unsetNum_row_errors() {
    __isset_bitfield = com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID);
  }

  /** Returns true if field num_row_errors is set (has been assigned a value) and false otherwise */
  public boolean isSetNum_row_errors() {
    return com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID);
  }

  public void setNum_row_errorsIsSet(boolean value) {
    __isset_bitfield = com.amazon.impala.jdbc42.internal.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __NUM_ROW_ERRORS_ISSET_ID, value);
  }

  /**
   * A null value unsets the field; otherwise the value is cast, and for the count it is unboxed
   * from Long, so a value of the wrong type throws ClassCastException.
   */
  @Override
  public void setFieldValue(_Fields field, @Nullable java.lang.Object value) {
    switch (field) {
    case ROWS_MODIFIED:
      if (value == null) {
        unsetRows_modified();
      } else {
        setRows_modified((java.util.Map<java.lang.String,java.lang.Long>)value);
      }
      break;

    case NUM_ROW_ERRORS:
      if (value == null) {
        unsetNum_row_errors();
      } else {
        setNum_row_errors((java.lang.Long)value);
      }
      break;

    }
  }

  /**
   * The count is returned boxed whether or not it is set, so callers should check isSet first.
   */
  @Override
  @Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case ROWS_MODIFIED:
      return getRows_modified();

    case NUM_ROW_ERRORS:
      return getNum_row_errors();

    }
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // Rejects a null field with IllegalArgumentException before the switch.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case ROWS_MODIFIED:
      return isSetRows_modified();
    case NUM_ROW_ERRORS:
      return isSetNum_row_errors();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    if (that == null)
      return false;
    if (that instanceof TDmlResult)
      return this.equals((TDmlResult)that);
    return false;
  }

  /**
   * A field is compared only when it is set on at least one side, and both must then have it.
   * Counts that are unset on both sides are ignored: stored values 3 and 7 still compare equal.
   */
  public boolean equals(TDmlResult that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_rows_modified = true && this.isSetRows_modified();
    boolean that_present_rows_modified = true && that.isSetRows_modified();
    if (this_present_rows_modified || that_present_rows_modified) {
      if (!(this_present_rows_modified && that_present_rows_modified))
        return false;
      if (!this.rows_modified.equals(that.rows_modified))
        return false;
    }

    boolean this_present_num_row_errors = true && this.isSetNum_row_errors();
    boolean that_present_num_row_errors = true && that.isSetNum_row_errors();
    if (this_present_num_row_errors || that_present_num_row_errors) {
      if (!(this_present_num_row_errors && that_present_num_row_errors))
        return false;
      if (this.num_row_errors != that.num_row_errors)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Each field adds a presence marker (131071 if set, 524287 if unset) and then its value only
    // when set; this agrees with equals, which also ignores unset values.
    hashCode = hashCode * 8191 + ((isSetRows_modified()) ? 131071 : 524287);
    if (isSetRows_modified())
      hashCode = hashCode * 8191 + rows_modified.hashCode();

    hashCode = hashCode * 8191 + ((isSetNum_row_errors()) ? 131071 : 524287);
    if (isSetNum_row_errors())
      hashCode = hashCode * 8191 + com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.hashCode(num_row_errors);

    return hashCode;
  }

  @Override
  public int compareTo(TDmlResult other) {
    // Objects of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so a struct missing a field sorts before one that
    // has it; values are compared only when both have the field.
    lastComparison = java.lang.Boolean.valueOf(isSetRows_modified()).compareTo(other.isSetRows_modified());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRows_modified()) {
      lastComparison = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.rows_modified, other.rows_modified);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.valueOf(isSetNum_row_errors()).compareTo(other.isSetNum_row_errors());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNum_row_errors()) {
      lastComparison = com.amazon.impala.jdbc42.internal.apache.thrift.TBaseHelper.compareTo(this.num_row_errors, other.num_row_errors);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  @Nullable
  public _Fields fieldForId(int fieldId) {
    // Delegates to the enum lookup, so unknown ids give null.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    // The scheme is chosen per call from the protocol; see scheme() at the end of the class.
    scheme(iprot).read(iprot, this);
  }

  @Override
  public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // The map is always printed, as "null" when unset, while the count appears only when set.
    // Example: TDmlResult(rows_modified:{a=1}, num_row_errors:2).
    java.lang.StringBuilder sb = new java.lang.StringBuilder("TDmlResult(");
    boolean first = true;

    sb.append("rows_modified:");
    if (this.rows_modified == null) {
      sb.append("null");
    } else {
      sb.append(this.rows_modified);
    }
    // Because the map is always printed, first is false here and a set count is always preceded by
    // ", ".
    first = false;
    if (isSetNum_row_errors()) {
      if (!first) sb.append(", ");
      sb.append("num_row_errors:");
      sb.append(this.num_row_errors);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only the map is required; an empty map passes, and the count is never checked.
   */
  public void validate() throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
    // check for required fields
    if (!isSetRows_modified()) {
      throw new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolException("Required field 'rows_modified' is unset! Struct:" + toString());
    }
  }

  /**
   * Encodes with the compact protocol over the object stream; any TException is rethrown wrapped
   * in an IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.amazon.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (com.amazon.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Reads the compact form produced by writeObject; a failure while reading, including a missing
   * map, surfaces as an IOException.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // Java deserialization doesn't call the default constructor, so the isset bits are reset here.
      __isset_bitfield = 0;
      read(new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TCompactProtocol(new com.amazon.impala.jdbc42.internal.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (com.amazon.impala.jdbc42.internal.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Hands out a new scheme object on every call.
   */
  private static class TDmlResultStandardSchemeFactory implements SchemeFactory {
    @Override
    public TDmlResultStandardScheme getScheme() {
      return new TDmlResultStandardScheme();
    }
  }

  private static class TDmlResultStandardScheme extends StandardScheme<TDmlResult> {

    @Override
    public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol iprot, TDmlResult struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TField schemeField;
      // Reads field headers until a STOP field arrives; each header's id and type choose a branch,
      // and any mismatch or unknown id is skipped so the stream stays aligned.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // ROWS_MODIFIED
            if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.MAP) {
              {
                com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TMap map = iprot.readMapBegin();
                // Capacity is twice the announced size to limit rehashing; a 3-entry map starts
                // with capacity 6.
                struct.rows_modified = new java.util.HashMap<java.lang.String,java.lang.Long>(2*map.size);
                @Nullable java.lang.String key;
                long val;
                for (int i = 0; i < map.size; ++i)
                {
                  key = iprot.readString();
                  val = iprot.readI64();
                  // If the stream repeats a key, the later count replaces the earlier one.
                  struct.rows_modified.put(key, val);
                }
                iprot.readMapEnd();
              }
              // Has no effect, since the map assigned above is already non-null.
              struct.setRows_modifiedIsSet(true);
            } else { 
              com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // NUM_ROW_ERRORS
            if (schemeField.type == com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64) {
              struct.num_row_errors = iprot.readI64();
              struct.setNum_row_errorsIsSet(true);
            } else { 
              com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Fields with ids other than 1 or 2 are skipped by type so the next header is read
            // from the right position.
            com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after the whole struct is consumed; a missing map raises TProtocolException, but
      // fields already read stay set on the struct.
      struct.validate();
    }

    @Override
    public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol oprot, TDmlResult struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      // Validating first means nothing is written for a struct without its required map.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.rows_modified != null) {
        oprot.writeFieldBegin(ROWS_MODIFIED_FIELD_DESC);
        {
          // The map header carries the key type, value type and entry count, followed by the pairs
          // in the map's iteration order.
          oprot.writeMapBegin(new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TMap(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING, com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, struct.rows_modified.size()));
          for (java.util.Map.Entry<java.lang.String, java.lang.Long> entry : struct.rows_modified.entrySet())
          {
            oprot.writeString(entry.getKey());
            oprot.writeI64(entry.getValue());
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      // An unset count is left out of the output entirely, so a reader sees it as absent rather
      // than 0.
      if (struct.isSetNum_row_errors()) {
        oprot.writeFieldBegin(NUM_ROW_ERRORS_FIELD_DESC);
        oprot.writeI64(struct.num_row_errors);
        oprot.writeFieldEnd();
      }
      // The STOP field is what ends the reader's loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class TDmlResultTupleSchemeFactory implements SchemeFactory {
    @Override
    public TDmlResultTupleScheme getScheme() {
      return new TDmlResultTupleScheme();
    }
  }

  /**
   * Writes no field ids or type headers, so writer and reader must agree on order: map size,
   * entries, a one-bit presence set, and then the count if that bit is on.
   */
  private static class TDmlResultTupleScheme extends TupleScheme<TDmlResult> {

    @Override
    public void write(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TDmlResult struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      {
        // The map is written without a prior validate call, as a bare i32 size followed by key and
        // value pairs.
        oprot.writeI32(struct.rows_modified.size());
        for (java.util.Map.Entry<java.lang.String, java.lang.Long> entry : struct.rows_modified.entrySet())
        {
          oprot.writeString(entry.getKey());
          oprot.writeI64(entry.getValue());
        }
      }
      // Bit 0 stands for num_row_errors. If it is set, the bit is on and the count follows; if
      // not, the bit is off and nothing follows.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetNum_row_errors()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetNum_row_errors()) {
        oprot.writeI64(struct.num_row_errors);
      }
    }

    @Override
    public void read(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol prot, TDmlResult struct) throws com.amazon.impala.jdbc42.internal.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      {
        // The key and value types are fixed to STRING and I64 here because the tuple form does not
        // send them; only the size comes from the stream.
        com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TMap map = new com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TMap(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.STRING, com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TType.I64, iprot.readI32());
        struct.rows_modified = new java.util.HashMap<java.lang.String,java.lang.Long>(2*map.size);
        @Nullable java.lang.String key;
        long val;
        for (int i = 0; i < map.size; ++i)
        {
          key = iprot.readString();
          val = iprot.readI64();
          struct.rows_modified.put(key, val);
        }
      }
      // Has no effect; the map is already non-null after the loop above.
      struct.setRows_modifiedIsSet(true);
      // Reads the same one-bit width the writer used; a different width would throw off every
      // later read.
      java.util.BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.num_row_errors = iprot.readI64();
        struct.setNum_row_errorsIsSet(true);
      }
    }
  }

  /**
   * A protocol that reports StandardScheme gets the standard scheme; any other protocol gets the
   * tuple scheme. A new scheme instance is made on each call.
   */
  private static <S extends com.amazon.impala.jdbc42.internal.apache.thrift.scheme.IScheme> S scheme(com.amazon.impala.jdbc42.internal.apache.thrift.protocol.TProtocol proto) {
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
