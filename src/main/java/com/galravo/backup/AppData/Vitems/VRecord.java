/*
 * Holds one record of the form field:attribute=value as three tokens and reads or writes that
 * text. parse splits at the first ':' and the next '=' and fills the existing tokens, whose
 * classes come from the constructor or setTokens. mByteSize caches the serialized length: the
 * three part counts plus one character each for ':' and '='.
 */
package com.galravo.backup.AppData.Vitems;

import com.galravo.backup.AppData.Field_3;

public class VRecord implements IToken {
    /**
     * The two separators each add one character to mByteSize.
     */
    public final static String FA_DELIMITER = ":"
            ,ASSIGNMENT_OPERATOR    = "=";
    /**
     * Result of the last parse call; false before any parse.
     */
    private boolean isParsedValid = false;
    private IField field;
    private IAttribute attribute;
    private IValue value;
    private long mByteSize = 0;

    public VRecord() {
        field       = new BaseField();
        attribute   = new BaseAttribute();
        value       = new BaseValue();
        // The size is computed here, after a successful parse and in setTokens. The setters do not
        // recompute it.
        setByteCount();
    }

    /**
     * setByteCount counts a null part as 0.
     */
    public VRecord(IField Field, IAttribute Attribute, IValue Value) {
        field       = Field;
        attribute   = Attribute;
        value       = Value;
        setByteCount();
    }

    @Override
    public StringBuilder appendToStringBuilder(StringBuilder sb) {
        return value.appendToStringBuilder(
                attribute.appendToStringBuilder(
                     field.appendToStringBuilder(sb).append(FA_DELIMITER)
               ).append(ASSIGNMENT_OPERATOR));
    }

    @Override
    public boolean isValid() {
        return field.isValid() && attribute.isValid() && value.isValid();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendToStringBuilder(sb);
        return sb.toString();
    }

    @Override
    public boolean parse(String str, int start, int end) throws VItemException {

        if (start >= end)
            return false;
        try {

            // Extract Field
            int assignmentOpPos = str.indexOf( FA_DELIMITER, start );
            boolean isValid = field.parse(str, start, assignmentOpPos) && assignmentOpPos <= end;
            // Extract Attribute
            assignmentOpPos++;
            int valueBound = str.indexOf(ASSIGNMENT_OPERATOR, assignmentOpPos);
            isValid = isValid
                    && attribute.parse(str, assignmentOpPos, valueBound) && valueBound <= end;
            // Extract Value
            valueBound++;
            isValid = isValid
                    && value.parse(str, valueBound, end) && valueBound <= end;

            // Success sets the flag. A parse that throws or returns false clears it.
            if (isValid
                    && valueBound <= end && assignmentOpPos <= end) {
                isParsedValid = true;
                setByteCount();
            } else {
                isParsedValid = false;
            }
        } catch (IndexOutOfBoundsException idex) {
            isParsedValid = false;
        }
        return isParsedValid;
    }

    public boolean IsParsedValid() {
        return isParsedValid;
    }

    @Override
    public IToken cloneDummy() {

        return new VRecord();
    }
    private void setByteCount() {
        long sz = (field == null ? 0 : field.getVItemByteCount())
                + (value == null ? 0 : value.getVItemByteCount())
                + (attribute == null ? 0 : attribute.getVItemByteCount());
        // Example: field "N", attribute "1" and value "John" give 1 + 1 + 4 + 2 = 8.
        mByteSize = sz + FA_DELIMITER.length()+ASSIGNMENT_OPERATOR.length();
    }
    @Override
    public long getVItemByteCount() {
        return mByteSize;
    }

    @Override
    public long getHash() {
        // Returns 0 when the field is not a Field_3 (the cast throws and is caught), when its
        // value is 202 or 201, or when the value text is empty; otherwise it returns the hash of
        // the full record text.
        int fieldToken = 0;
        try {
            fieldToken = ((Field_3)getField()).getField() ;
        } catch (Exception e) {
            return 0 ;
        }
        if (   (fieldToken == 202)
                || (fieldToken == 201)
                || (value.toString().equals(""))
                )
            return 0;
        return toString().hashCode();
    }

    @Override
    public Object[] getTokens() {

        // Returns the token objects themselves rather than strings.
        return new Object[] {field, attribute, value};
    }

    @Override
    public boolean setTokens(Object[] tokens) {
        // Parts are assigned in order, so a cast failure at index 1 or 2 leaves the earlier parts
        // already replaced and the size unchanged.
        try {
            this.field = (IField) tokens[0];
            this.attribute = (IAttribute) tokens[1];
            this.value = (IValue) tokens[2];
            setByteCount();
            return true;
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    public boolean compareField(IField field) {
        // The argument is typed IField, so this calls the IField.equals(IField) overload, not
        // Object.equals.
        return this.field.equals(field);
    }


    public IField getField() {
        return field;
    }

    public void setField(IField field) {
        this.field = field;
    }

    public IAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(IAttribute attribute) {
        this.attribute = attribute;
    }

    public IValue getValue() {
        return value;
    }

    public void setValue(IValue value) {
        this.value = value;
    }
}
