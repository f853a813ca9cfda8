/*
 * Serializable value object for one explorer entry: name, path, type, extension, root flag,
 * display name and size, all set once in the constructor. The extension and root flag have no
 * getters and are reached only inside the package.
 */
package com.zalralia.android;

import java.io.Serializable;

public class ExplorerFilePathInfo implements Serializable {
	String m_name;
	String m_path;
	String m_type;
	String m_ext;
	int m_isroot;
	String m_displayName;
	/**
	 * Size is kept as text, exactly as passed in.
	 */
	String m_size;
	
	public ExplorerFilePathInfo(String name,String path,String type,String ext,int isroot,String displayName,String size)
	{
		this.m_name = name;
		this.m_path = path;
		this.m_type = type;
		this.m_ext=ext;
		this.m_isroot=isroot;
		this.m_displayName = displayName;
		this.m_size = size;
	}
	
	public String getDisplayName()
	{
		return m_displayName;
	}

	public String getPath()
	{
		return m_path;
	}
	
	public String getType()
	{
		return m_type;
	}
	
	public String getName(){
	return m_name;
	}
	
	public String getSize(){
		return m_size;
	}
}
