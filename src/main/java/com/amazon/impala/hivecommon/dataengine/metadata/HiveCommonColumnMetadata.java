package com.amazon.impala.hivecommon.dataengine.metadata;

import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;

/**
 * Class for including other type information strings related to a column
 * being stored.
 */
public class HiveCommonColumnMetadata extends ColumnMetadata {

    public HiveCommonColumnMetadata(TypeMetadata in_typeMetadata)
        throws NullPointerException {
        super(in_typeMetadata);
    }

    /**
     * @return Comment associated with this column
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * Sets the comment associated with this column
     * @param in_comment Comment associated with this column
     */
    public void setComment(String in_comment) {
        m_comment = in_comment;
    }

    /**
     * @return The position of this column in its table, from 1
     */
    public int getOrdinalPosition() {
        return m_ordinalPosition;
    }

    /**
     * Sets the position of this column in its table
     * @param in_ordinalPosition The position, from 1
     */
    public void setOrdinalPosition(int in_ordinalPosition) {
        m_ordinalPosition = in_ordinalPosition;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((m_comment == null) ? 0 : m_comment.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      HiveCommonColumnMetadata other = (HiveCommonColumnMetadata) obj;
      if (m_comment == null) {
        if (other.m_comment != null) {
          return false;
        }
      } else if (!m_comment.equals(other.m_comment)) {
        return false;
      }
      return true;
    }

    private String m_comment = "";

    private int m_ordinalPosition = 0;
}
