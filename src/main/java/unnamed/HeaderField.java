package unnamed;

/**
 * One header line of an HttpMessage: the name as given, its value, and the lower-case name that
 * lookups compare with.
 */
public class HeaderField
{
	public HttpMessage owner;
	public String name;
	public String lowerName;
	public String value;

	/**
	 * A null lowerName is derived from name.
	 */
	public HeaderField(HttpMessage owner, String name, String value, String lowerName)
	{
		this.owner = owner;
		this.name = name;
		this.value = value;
		this.lowerName = (lowerName!=null?lowerName:name.toLowerCase());
	}

	public final boolean matches(String lowerName)
	{
		return this.lowerName.equals(lowerName);
	}

	public final String getValue()
	{
		return value;
	}

	public final void writeTo(StringBuffer sb)
	{
		sb.append(name).append(": ").append(value).append("\r\n");
	}

	public final String toString()
	{
		return new StringBuffer(100).append(name).append(": ").append(value).toString();
	}
}
