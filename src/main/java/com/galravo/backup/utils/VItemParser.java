/*
 * Reads and writes a line-based text format of items, where each item starts with a marker line
 * such as "#=Contact" and is followed by "id=value" or "id:attr=value" lines with percent-escaped
 * values. parse splits the text on newlines and hands each line to parseLine, which keeps the item
 * being built in the shared field item and moves it into items when the next marker line or the
 * end of input arrives. toString writes each item after a boundary line made from a random hex
 * number and ends with a closing boundary. TVItem holds the header fields common to both kinds of
 * item, TFileItem keeps a fixed set of file fields, and TPimItem keeps any other field as an
 * ItemField in insertion order.
 */
package com.galravo.backup.utils;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class VItemParser {
	public static final String boundaryName = "--VItmLst_";
	
	public static final String contactItem = "#=Contact";
	public static final String meetingItem = "#=Meeting";
	public static final String todoItem = "#=Task";
	public static final String fileItem = "#=File";
	
	public static final int FLG_DEFAULT = 0x01;
	public static final int FLG_DB_ONLY = 0x02;
	
	protected Vector items = null;
	private TVItem item;
	
	public VItemParser() {
		items = new Vector();
	}

	public VItemParser(String data) throws IllegalArgumentException {
		this();
		parse(data);
	}
	
	/**
	 * Each newline-terminated line is parsed inside its own try, and a failure sets item to null,
	 * so the item being built is dropped and field lines are ignored until the next marker. A
	 * trailing line with no newline is parsed outside that guard, so its failure escapes and is
	 * rethrown as the nested checked IllegalArgumentException.
	 */
	private void parse(String data) throws IllegalArgumentException {
		try {
			item = null;
			items = new Vector();
			
			int i = 0, j = 0;
			while ((j=data.indexOf("\n", i)) != -1) {
				try {
					parseLine(data.substring(i,j));
				} catch (Exception e) {
					item = null;
				}

				i = j+1;
			}
			if (i < data.length())
				parseLine(data.substring(i));
			
			if (item != null)
				items.addElement(item);
		} catch (Exception e) {
			throw new IllegalArgumentException("parse(): "+e);
		}
		
		item = null;
	}
	
	public void parseLine(String line) {
		// Trimming and unescaping happen before the marker check, so " #=Task\r" still starts a
		// task item.
		line = shrinkItemField(line.trim());
		
		if (contactItem.equals(line)) {
			if (item != null)
				items.addElement(item);
			item = null;
			
			item = new TPimItem(contactItem);
			item.itemType = line;
		} else if (meetingItem.equals(line)) {
			if (item != null)
				items.addElement(item);
			item = null;
			
			item = new TPimItem(meetingItem);
			item.itemType = line;
		} else if (todoItem.equals(line)) {
			if (item != null)
				items.addElement(item);
			item = null;
			
			item = new TPimItem(todoItem);
			item.itemType = line;
		} else if (fileItem.equals(line)) {
			if (item != null)
				items.addElement(item);
			item = null;
			
			item = new TFileItem();
			item.itemType = line;
		} else if (item != null) {
			int i = line.indexOf("=");
			if (i<1) return;

			String id = line.substring(0,i);
			String s = line.substring(i+1);
			
			String attr = "";
			if (id.indexOf(":") > 0) {
				attr = Utils.getValue(id, ':');
				id = Utils.getName(id, ':');
			}
			
			item.setFieldById(id, attr, s);
		}
	}
	
	public String toString() {
		StringBuilder str = new StringBuilder("");
		if (items == null) return "";

		// For example, if nextInt gives 255, each item is preceded by "--VItmLst_FF\r\n" and the
		// text ends with "--VItmLst_FF--\r\n", because trim removes the CRLF before "--" is added.
		// An empty list yields "".
		Random rndm = new Random(new Date().getTime());
		int i = rndm.nextInt();
		if (i < 0) i = -i;
		
		String boundary = boundaryName+(Integer.toHexString(i).toUpperCase())+"\r\n";
		boolean isOk = false;
		
		int len = items.size();
		for(i=0; i<len; i++) {
			isOk = true;
			str.append(boundary);
			str.append(((TVItem)items.elementAt(i)).toString());
		}
		
		if (isOk) {
			str.append(boundary.trim());
			str.append("--\r\n");
		}
		
		return str.toString();
	}
	
	public void dispose() {
		if (items == null) return;

		for(int i=0, l=items.size(); i<l; i++)
			items.elementAt(i);
		items = null;
	}
	
	public void removeElementAt(int index) {
		items.removeElementAt(index);
	}
	
	public TVItem elementAt(int index) {
		return (TVItem)items.elementAt(index);
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * Replacing the list also restores it after dispose has set it to null.
	 */
	public void clear() {
		items = new Vector();
	}
	
	public TPimItem newContact() {
		return new TPimItem(contactItem);
	}
	
	public TPimItem newMeeting() {
		return new TPimItem(meetingItem);
	}
	
	public TPimItem newTodo() {
		return new TPimItem(todoItem);
	}

	/**
	 * Recreates the list if dispose() has set it to null.
	 */
	public void addItem(TVItem item) {
		if (items == null)
			items = new Vector();
		
		items.addElement(item); 
	}
	
	/**
	 * Returns the character paired with the first exact match in from, or str unchanged, so an
	 * unknown code such as "%41" is kept as is.
	 */
	public static String replace(String str, String[] from, char[] to) {
		int len = from.length;
		for(int i=0; i<len; i++)
			if (str.equals(from[i])) {
				str = ""+to[i];
				break;
			}
		
		return str;
	}
	
	/**
	 * Decodes the three-character codes in a single pass, for example "a%0Db%25" becomes "a\rb%".
	 * A '%' in the last two characters is copied through together with the rest of the string, so
	 * "ab%0" is kept as "ab%0".
	 */
	protected static String shrinkItemField(String str) {
		String codes[] = new String[] { "%0D", "%0d", "%0A", "%0a", "%3C", "%3c", "%3E", "%3e", "%09", "%25", };
		char chrs[] = new char[] { '\r', '\r', '\n', '\n', '<', '<', '>', '>', '\t', '%', };
		
		int i, k, len=str.length();
		StringBuilder out = new StringBuilder(len);
		
		try {
			i = 0;
			while (i < len) {
				if ((k = str.indexOf('%', i)) == -1) break;
				
				out.append(str.substring(i, k));
				
				if (k >= len-2)
					out.append( str.substring(k) );
				else
					out.append( replace(str.substring(k, k+3), codes, chrs) );
				i = k + 3;
			}
			
			if (i < len)
				out.append( str.substring(i) );
		} catch (Exception e) {}

		return out.toString();
	}

	/**
	 * Only CR, LF and '%' are escaped, so "a\r\nb" becomes "a%0D%0Ab".
	 */
	public static String expandItemField(String str) {
		char crlf[] = str.toCharArray();
		int len = crlf.length, l = 0;
		StringBuilder s = new StringBuilder(len);

		// l marks the start of the run of plain characters that has not yet been copied, and each
		// escape flushes that run first.
		for(int i=0; i<len; i++)
			if (crlf[i] == '\r') {
				s.append(crlf, l, i-l);
				l = i+1;
				s.append("%0D");
			} else if (crlf[i] == '\n') {
				s.append(crlf, l, i-l);
				l = i+1;
				s.append("%0A");
			} else if (crlf[i] == '%') {
				s.append(crlf, l, i-l);
				l = i+1;
				s.append("%25");
			}
		if (l < len)
			s.append(crlf, l, len-l);

		return s.toString();
	}

	public class IllegalArgumentException extends Exception {
		public IllegalArgumentException() {
			super("");
		}

		public IllegalArgumentException(String message) {
			super(message);
		}
	};

	/**
	 * Header fields are ID, UI, $D (last modified), $A (numeric type) and IF (flags, FLG_DEFAULT
	 * unless set).
	 */
	public abstract class TVItem {
		public String itemType;

		private String id = "";
		private String ui = "";
		private String lastModified = "";
		
		int type = 0;
		int flg = FLG_DEFAULT;

		// Returns the common header field for the given id, or null if the id is not a header field
		public String getFieldById(String id) {
			// Uppercasing makes header lookups case-insensitive, and the ""+ prefix turns a null
			// id into "null" rather than throwing.
			id = (""+id).toUpperCase();

			if (id.equals("ID"))
				return this.id;
			else if (id.equals("UI"))
				return this.ui;
			else if (id.equals("$D"))
				return this.lastModified;
			else if (id.equals("$A"))
				return String.valueOf(type);
			else if (id.equals("IF"))
				return String.valueOf(flg);

			return null;
		}
		abstract public String getFieldById(int id);
		abstract public String getFieldById(String id, String attr);
		abstract public String getFieldsById(String id);
		abstract public void   delFieldById(String id, String attr);

		protected boolean setFieldById(String id, String value) {
			return setFieldById(id, "", value);
		}
		protected boolean setFieldById(String id, String attr, String value) {
			// The comparison is case-sensitive, so subclasses uppercase id before calling.
			// Returning false for any other id lets the subclass store it, and a non-numeric $A or
			// IF throws NumberFormatException.
			if (id.equals("ID"))
				this.id = value;
			else if (id.equals("UI"))
				this.ui = value;
			else if (id.equals("$D"))
				this.lastModified = value;
			else if (id.equals("$A"))
				type = Integer.parseInt(value);
			else if (id.equals("IF"))
				flg = Integer.parseInt(value);
			else
				return false;
			
			return true;
		}

		/**
		 * Header values are written without escaping, in the fixed order $D, $A, ID, UI, IF.
		 */
		public String toString() {
			return itemType + "\r\n" +
				"$D="+getFieldById("$d")+"\r\n" +
				"$A="+getFieldById("$a")+"\r\n" +
				"ID="+getFieldById("id")+"\r\n" +
				"UI="+getFieldById("ui")+"\r\n" +
				"IF="+getFieldById("if")+"\r\n"
				;
		}
	}
	
	public class TFileItem extends TVItem {
		private String fileName;
		private String filePath;
		private String mimeType;
		private String fileDate;
		
		int fileSize = -1;
		int attribute = -1;

		public TFileItem() {
			itemType = fileItem;
		}

		/**
		 * Unset string fields come back as "" instead of null, and unset fileSize or attribute as
		 * "-1".
		 */
		public String getFieldById(String id) {
			String v;
			id = id.toUpperCase();

			v = super.getFieldById(id);
			if (v == null) {
				if (id.equals("FN"))
					v = fileName;
				else if (id.equals("FP"))
					v = filePath;
				else if (id.equals("MT"))
					v = mimeType;
				else if (id.equals("FD"))
					v = fileDate;
				else if (id.equals("FS"))
					v = ""+fileSize;
				else if (id.equals("AT"))
					v = ""+attribute;
			}

			return (v != null ? v : "").trim();
		}
		
		/**
		 * The decimal index matches no file field id, so this returns "".
		 */
		public String getFieldById(int index) {
			return getFieldById("" + index);
		}

		public String getFieldById(String id, String attr) {
			return getFieldById(id);
		}

		public String getFieldsById(String attr) {
			return "";
		}

		/**
		 * Ids that are neither header nor file fields are silently ignored, yet the method still
		 * reports true.
		 */
		public boolean setFieldById(String id, String attr, String value) {
			id = id.toUpperCase();
			value = value.trim();

			if (!super.setFieldById(id, attr, value)) {
				if (id.equals("FN"))
					fileName = value;
				else if (id.equals("FP"))
					filePath = value;
				else if (id.equals("MT"))
					mimeType = value;
				else if (id.equals("FD"))
					fileDate = value;
				else if (id.equals("FS"))
					fileSize = Integer.parseInt(value);
				else if (id.equals("AT"))
					attribute = Integer.parseInt(value);
			}

			return true;
		}

		public void delFieldById(String id, String attr) {
		}

		public String toString() {
			return super.toString() +
				"FN=" + getFieldById("fn") + "\r\n" +
				"FP=" + getFieldById("fp") + "\r\n" +
				"MT=" + getFieldById("mt") + "\r\n" +
				"FD=" + getFieldById("fd") + "\r\n" +
				"FS=" + getFieldById("fs") + "\r\n" +
				"AT=" + getFieldById("at") + "\r\n"
				;
		}
	}
	
	public class TPimItem extends TVItem {
		/**
		 * Fields are kept in insertion order, and repeated ids are stored as separate entries.
		 */
		private Vector item;

		public TPimItem(String type) {
			itemType = type;
			item = new Vector();
		}

		/**
		 * The header value, if any, is joined with the value of the first stored field whose id
		 * matches exactly. Stored ids are uppercase, so "n" finds no field even though header
		 * lookups accept any case.
		 */
		public String getFieldById(String id) {
			String v, s="";

			v = super.getFieldById((""+id).toUpperCase());
			if (v != null)
				s = v;

			for(int i=0; i<item.size(); i++) {
				ItemField f = (ItemField)item.elementAt(i);
				if (id.equals(f.getField())) {
					s += f.getValue();
					break;
				}
			}

			return s;
		}
		
		public String getFieldById(int id) {
			return getFieldById("" + id);
		}
		
		/**
		 * The attribute is compared as a decimal string, so "1" matches a stored 1 but "01" does
		 * not.
		 */
		public String getFieldById(String id, String attr) {
			int i;

			for(i=0; i<item.size(); i++) {
				ItemField f = (ItemField)item.elementAt(i);
				if (id.equals(f.getField()) && attr.equals(""+f.getAttr())) {
					return f.getValue();
				}
			}
			
			return "";
		}
		
		/**
		 * Writes one "attr=value\r\n" line for each match, for example "1=A\r\n2=B\r\n" for two N
		 * fields with attributes 1 and 2.
		 */
		public String getFieldsById(String id) {
			String s="", attr;

			for(int i=0; i<item.size(); i++) {
				ItemField f = (ItemField)item.elementAt(i);
				if (id.equals(f.getField())) {
					attr = f.getAttr() + "=" + f.getValue();

					s += (attr + "\r\n");
				}
			}
			
			return s;
		}
		
		public boolean setFieldById(String id, String attr, String value) {
			id = id.toUpperCase();
			value = value.trim();

			if (!super.setFieldById(id, attr, value))
				item.addElement(new ItemField(id, attr, value));
			
			return true;
		}
		
		/**
		 * An empty attr removes every field with this id. The index advances only when nothing is
		 * removed, so adjacent matches are not skipped.
		 */
		public void delFieldById(String id, String attr) {
			int i = 0;
			while (i < item.size()) {
				ItemField f = (ItemField)item.elementAt(i);

				if ( id.equals(f.getField()) &&
					 (attr.length() <= 0 || attr.equals(""+f.getAttr())) )
					item.removeElementAt(i);
				else
					i++;
			}
		}
		
		/**
		 * Values are escaped with expandItemField, so a CR or LF in a value cannot break the line
		 * structure that parseLine depends on.
		 */
		public String toString() {
			StringBuilder s = new StringBuilder("");
			
			s.append(super.toString());
			
			for(int i=0; i<item.size(); i++) {
				ItemField f = (ItemField)item.elementAt(i);
				
				s.append(f.id);
				s.append(":");
				s.append(f.attr);
				s.append("=");
				s.append(expandItemField(f.value));
				s.append("\r\n");
			}

			return s.toString();
		}
	}
	
	private class ItemField {
		private String id;
		private int    attr;
		private String value;
		
		public ItemField(String id, String attr, String s) {
			this.id = id;
			// Non-header PIM fields need a numeric attribute: an empty or non-numeric one makes
			// parseInt throw, and during parse that drops the whole item.
			this.attr = Integer.parseInt(attr);
			
			this.value = s;
		}
		
		public String getField() { return id; }
		public int    getAttr() { return attr; }
		public String getValue() { return value; }
	}
}
