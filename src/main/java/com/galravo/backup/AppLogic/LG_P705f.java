/*
 * Describes the LG-P705f, a variant that differs from the LG-P705 only in its token.
 */
package com.galravo.backup.AppLogic;

public class LG_P705f extends LG_P705 {

	public LG_P705f() {
		token = "LG-P705f";
	}
}
