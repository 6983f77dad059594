/*
 * Holds one value of one of six kinds: null, a long, a string, a byte array, a list of Variants,
 * or a map from string keys to lists of Variants. Each setter sets the type tag and nulls or
 * zeroes every other slot, so only the slot matching getType is ever meaningful. The typed getters
 * throw TypeException on a mismatch, except that getInt parses numeric strings and getString
 * formats integers. getSubValue walks a slash-separated path through nested property maps, and
 * equals, hashCode and toString all read only the slot chosen by the tag.
 */
package com.belrito.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Variant
{
	/**
	 * Tag values returned by getType; getSubValue also takes -1 to mean any type.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_RAW_DATA = 3;
	public static final int TYPE_LIST = 4;
	public static final int TYPE_PROPERTY_MAP = 5;

	/**
	 * One of the TYPE_ constants; it decides which value field below equals, hashCode and toString
	 * read.
	 */
	private int m_type;

	private long m_intVal;
	private String m_strVal;
	private byte[] m_rawVal;
	private List<Variant> m_listVal;
	/**
	 * Each key maps to a list, so one key can carry several values; getSubValue chooses among them
	 * by index or with a wildcard.
	 */
	private HashMap<String, List<Variant>> m_propMapVal;

	private static native boolean nativeInit();

	static
	{
		// Runs once when the class is loaded, and its boolean result is ignored.
		nativeInit();
	}

	public static class TypeException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public TypeException(String message)
		{
			super(message);
		}
	}

	public Variant()
	{
		this.setNull();
	}

	public Variant(long intVal)
	{
		this.setInt(intVal);
	}

	public Variant(String strVal)
	{
		this.setString(strVal);
	}

	public Variant(byte[] rawVal)
	{
		this.setRawData(rawVal);
	}

	public Variant(List<Variant> listVal)
	{
		this.setList(listVal);
	}

	public Variant(HashMap<String, List<Variant>> propMapVal)
	{
		this.setPropertyMap(propMapVal);
	}

	/**
	 * Like every setter, clears the other slots so that no stale value survives a change of type.
	 */
	public void setNull()
	{
		m_type = TYPE_NULL;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	public void setInt(long val)
	{
		m_type = TYPE_INTEGER;
		m_intVal = val;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	public void setString(String val)
	{
		m_type = TYPE_STRING;
		m_strVal = val;
		m_rawVal = null;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	public void setRawData(byte[] val)
	{
		m_type = TYPE_RAW_DATA;
		m_rawVal = val;
		m_strVal = null;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	public void setList(List<Variant> val)
	{
		m_type = TYPE_LIST;
		m_listVal = val;
		m_rawVal = null;
		m_intVal = 0;
		m_strVal = null;
		m_propMapVal = null;
	}

	public void setPropertyMap(HashMap<String, List<Variant>> val)
	{
		m_type = TYPE_PROPERTY_MAP;
		m_propMapVal = val;
		m_rawVal = null;
		m_intVal = 0;
		m_strVal = null;
		m_listVal = null;
	}

	public int getType()
	{
		return m_type;
	}

	/**
	 * Returns null instead of throwing, so a null result means either the wrong type or a stored
	 * null string.
	 */
	public String asString()
	{
		String strVal = null;

		try
		{
			strVal = this.getString();
		}
		catch (Exception ex)
		{
		}

		return strVal;
	}

	/**
	 * A string of base-10 digits is parsed, so "42" gives 42; "4x" fails to parse, falls through
	 * and throws because the type is not TYPE_INTEGER.
	 */
	public long getInt() throws TypeException
	{
		if (m_type == TYPE_STRING)
		{
			try
			{
				return Long.parseLong(m_strVal, 10);
			}
			catch (NumberFormatException ex)
			{
			}
		}

		if (m_type != TYPE_INTEGER)
		{
			throw new TypeException("Wrong variant type");
		}

		return m_intVal;
	}

	public String getString() throws TypeException
	{
		if (m_type != TYPE_STRING && m_type != TYPE_INTEGER)
		{
			throw new TypeException("Wrong variant type");
		}

		// An integer is converted to text, so 7 gives "7".
		return (m_type == TYPE_STRING) ? m_strVal : Long.toString(m_intVal);
	}

	public byte[] getRawData() throws TypeException
	{
		if (m_type != TYPE_RAW_DATA)
		{
			throw new TypeException("Wrong variant type");
		}

		return m_rawVal;
	}

	public List<Variant> getList() throws TypeException
	{
		if (m_type != TYPE_LIST)
		{
			throw new TypeException("Wrong variant type");
		}

		return m_listVal;
	}

	public HashMap<String, List<Variant>> getPropertyMap() throws TypeException
	{
		if (m_type != TYPE_PROPERTY_MAP)
		{
			throw new TypeException("Wrong variant type");
		}

		return m_propMapVal;
	}

	public Variant getSubValue(String path)
	{
		return this.getSubValue(path, -1);
	}

	/**
	 * Path segments are a key (first entry), key[n] (entry n) or key* (all entries, TYPE_LIST
	 * only). For example, "a/b[2]" takes the first "a" entry and then the third "b" entry inside
	 * it. A type of -1 accepts any leaf type, and any failure returns null.
	 */
	public Variant getSubValue(String path, int type)
	{
		if (path == null || path.isEmpty())
		{
			return (type == -1 || type == this.getType()) ? this : null;
		}

		if (this.getType() != TYPE_PROPERTY_MAP)
		{
			return null;
		}

		try
		{
			int firstDelimIndex = 0;

			// Only the first '/' splits the path; the remainder is resolved recursively by the
			// selected child.
			int nextDelimIndex = path.indexOf('/', firstDelimIndex);

			String key = (nextDelimIndex == -1) ? path : path.substring(0, nextDelimIndex);
			String subPath = (nextDelimIndex == -1) ? "" : path.substring(nextDelimIndex + 1);

			boolean isArray = false;
			boolean isValidKey = true;

			int kFirst = 0;
			// A plain key selects the first entry
			int kLast = 0;

			if (key == null || key.isEmpty())
			{
				isValidKey = false;
			}
			else
			{
				char lastChar = key.charAt(key.length() - 1);

				if (lastChar == '*')
				{
					// A wildcard key is only valid when a list is requested
					isValidKey = (type == TYPE_LIST);
					isArray = true;
					key = key.substring(0, key.length() - 1);

					kFirst = 0;
					// The upper bound becomes the list size, so every entry is visited.
					kLast = Integer.MAX_VALUE;
				}
				else if (lastChar == ']')
				{
					// For "x[3]" this gives index text "3" and key "x"; a key ending in ']'
					// without a '[' is invalid.
					int firstBracket = key.indexOf('[', firstDelimIndex);

					if (firstBracket == -1)
					{
						isValidKey = false;
					}
					else
					{
						String indexStr = key.substring(firstBracket + 1, key.length() - 1);
						key = key.substring(0, firstBracket);

						try
						{
							kFirst = Integer.parseInt(indexStr);
						}
						catch (NumberFormatException ex)
						{
							isValidKey = false;
						}

						// A negative index such as "x[-1]" makes the loop stop at i = 0, so the
						// result is null.
						kLast = kFirst;
					}
				}
			}

			if (isValidKey)
			{
				HashMap<String, List<Variant>> propMap = this.getPropertyMap();

				List<Variant> propList = (propMap == null) ? null : propMap.get(key);

				List<Variant> listValue = (isArray) ? new ArrayList<Variant>() : null;
				Variant singleValue = null;

				if (propList != null && !propList.isEmpty())
				{
					for (int i = 0; i < propList.size(); ++i)
					{
						// Entries beyond kLast are never read.
						if (i > kLast)
						{
							break;
						}

						Variant v = propList.get(i);

						// In single mode only the entry at kLast is used.
						if (!isArray && i != kLast)
						{
							continue;
						}

						if (!isArray)
						{
							// The requested type is passed down, so the type filter applies at the
							// leaf only.
							singleValue = v.getSubValue(subPath, type);
							break;
						}
						else
						{
							// Wildcard children are fetched with no type filter, and children that
							// do not resolve are dropped.
							Variant listElement = v.getSubValue(subPath);

							if (listElement != null)
							{
								listValue.add(listElement);
							}
						}
					}
				}

				// A wildcard that matches nothing returns singleValue, which is still null.
				return (!isArray || listValue.isEmpty()) ? singleValue : new Variant(listValue);
			}
		}
		catch (TypeException ex)
		{
		}

		// Reached for an empty segment, a malformed or non-numeric index, or a wildcard when
		// TYPE_LIST was not requested.
		return null;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof Variant))
		{
			return false;
		}

		Variant rhs = (Variant) obj;

		if (this.getType() != rhs.getType())
		{
			return false;
		}

		try
		{
			// Lists and maps use their own equals, which compares the nested Variants through this
			// method.
			switch (m_type)
			{
			case TYPE_NULL:
				return true;

			case TYPE_INTEGER:
				return (this.getInt() == rhs.getInt());

			case TYPE_STRING:
				return equals(this.getString(), rhs.getString());

			case TYPE_RAW_DATA:
				return Arrays.equals(this.getRawData(), rhs.getRawData());

			case TYPE_LIST:
				return equals(this.getList(), rhs.getList());

			case TYPE_PROPERTY_MAP:
				return equals(this.getPropertyMap(), rhs.getPropertyMap());
			}
		}
		catch (TypeException ex)
		{
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Mixes the tag first and then only the active slot, matching equals; a null Variant
		// hashes to 31*17+0 = 527, and the integer 5 gives 31*528+5 = 16373.
		final int prime = 31;
		int result = 17;
		result = prime * result + m_type;

		switch (m_type)
		{
		case TYPE_INTEGER:
			result = prime * result + Long.valueOf(m_intVal).hashCode();
			break;

		case TYPE_STRING:
			result = prime * result + ((m_strVal == null) ? 0 : m_strVal.hashCode());
			break;

		case TYPE_RAW_DATA:
			result = prime * result + Arrays.hashCode(m_rawVal);
			break;

		case TYPE_LIST:
			result = prime * result + ((m_listVal == null) ? 0 : m_listVal.hashCode());
			break;

		case TYPE_PROPERTY_MAP:
			result = prime * result + ((m_propMapVal == null) ? 0 : m_propMapVal.hashCode());
			break;
		}

		return result;
	}

	@Override
	public String toString()
	{
		// Produces nested text such as "(List/(Integer/1); (String/a))"; each map element prints
		// as key=>value, in HashMap iteration order.
		StringBuilder b = new StringBuilder();

		b.append('(');

		switch (m_type)
		{
		case TYPE_NULL:
			b.append("Null");
			break;

		case TYPE_INTEGER:
			b.append("Integer/").append(m_intVal);
			break;

		case TYPE_STRING:
			b.append("String/").append(m_strVal);
			break;

		case TYPE_RAW_DATA:
			b.append("RawData/").append(Arrays.toString(m_rawVal));
			break;

		case TYPE_LIST:
			b.append("List/");

			boolean fl = true;

			for (Variant v : m_listVal)
			{
				if (!fl)
				{
					b.append("; ");
				}

				b.append(v);

				fl = false;
			}

			break;

		case TYPE_PROPERTY_MAP:
			b.append("PropertyMap/");

			boolean fp = true;

			for (Map.Entry<String, List<Variant>> e : m_propMapVal.entrySet())
			{
				for (Variant v : e.getValue())
				{
					if (!fp)
					{
						b.append("; ");
					}

					b.append(e.getKey()).append("=>").append(v);

					fp = false;
				}
			}

			break;

		default:
			b.append("Invalid");
		}

		b.append(')');

		return b.toString();
	}

	/**
	 * Null-tolerant comparison: two nulls are equal and one null is unequal.
	 */
	private static boolean equals(Object a, Object b)
	{
		if (a == b)
		{
			return true;
		}

		if (a == null || b == null)
		{
			return false;
		}

		return a.equals(b);
	}
}
