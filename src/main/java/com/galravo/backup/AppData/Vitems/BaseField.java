/*
 * Field token built on BaseToken; it adds a typed equality check that VRecord.compareField relies
 * on.
 */
package com.galravo.backup.AppData.Vitems;

public class BaseField extends BaseToken implements IToken.IField {
    public BaseField() {}
    public BaseField(String field) {
        super(field);
    }

    @Override
    public IField cloneDummy() {
        return new BaseField();
    }

    @Override
    public boolean equals(IField field) {
        return field.getClass().equals(this.getClass()) && this.getToken().compareTo(((BaseField)field).getToken()) == 0;
    }
}
