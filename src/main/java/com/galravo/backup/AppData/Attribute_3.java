package com.galravo.backup.AppData;

import com.galravo.backup.AppData.Vitems.IToken;

/**
 * This class can be used as the Attribute based on actual usage. 
 * This keeps the Attribute details as int
 */
public class Attribute_3 extends IntegerToken implements IToken.IAttribute {

	public Attribute_3() {
		super();
	}

	public Attribute_3(int attr) {
		super(attr);
	}

	/**
	 * Returns a new instance from the no-arg constructor. This object's attribute value is not
	 * copied.
	 */
	@Override
	public IToken.IAttribute cloneDummy() {
		return new Attribute_3();
	}

	public void setAttribute(int attr) {
		token = attr;
	}

	public int getAttribute() {
		return token;
	}
}
