/*
 * Holds the description of one file or folder entry (name, relative path, url, byte size, type,
 * directory flag and optional compressed-copy path and dimensions) and passes it between processes
 * as a Parcelable, together with the inherited title and address. The five-argument constructor
 * also totals a rough character count in contentSize. The default constructor, used by CREATOR,
 * leaves that count at 0. writeToParcel and CREATOR must handle the same fields in the same order.
 * equals and hashCode use only name, path, size, type and url.
 */
package com.beltenor.base.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceInfo extends BaseEntity implements Parcelable
{

    /**
     * The compressed-copy fields are set only through their setters and are never written to the
     * parcel, so a parcelled copy comes back without them.
     */
    private int compressHeight;
    
    private int compressWidth;
    
	private String compressPath;

    public String getCompressPath() {
		return compressPath;
	}

	public void setCompressPath(String compressPath) {
		this.compressPath = compressPath;
	}

	public int getCompressWidth() {
		return compressWidth;
	}

	public void setCompressWidth(int compressWidth) {
		this.compressWidth = compressWidth;
	}


	public int getCompreessHeight() {
		return compressHeight;
	}

	public void setCompreessHeight(int compressHeight) {
		this.compressHeight = compressHeight;
	}

	private String name;           //文件或文件夹名称+后缀

    private String path;           //文件在SD卡的相对路径

    private String url;

    private IgrsType.FileType type;

    private long size;

    private boolean isDirectory;

    /**
     * Only the five-argument constructor fills this in, and no setter updates it later.
     */
    private long contentSize = 0;

	public ResourceInfo()
    {
    }
    
    /**
     * Adds the lengths of name, path and url (a null counts as 0), the number of characters in
     * size, and 1 for the flag. For example, name "a.txt", path "/d", url null and size 1024 give
     * 5+2+0+4+1 = 12.
     */
    public ResourceInfo(String name, String path, String url, long size, boolean isDirectory){
        this.name = name;
        this.contentSize += name==null ? 0:name.length();
        this.path = path;
        this.contentSize += path==null ? 0:path.length();
        this.url = url;
        this.contentSize += url==null ? 0:url.length();
        this.size = size;
        this.contentSize += String.valueOf(size).length();
        this.isDirectory = isDirectory;
        this.contentSize += 1;
    }
    
    public long getContentSize() {
        return contentSize;
    }
    
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public IgrsType.FileType getType() {
        return type;
    }

    public void setType(IgrsType.FileType type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDirectory(boolean isDirectory)
    {
    	this.isDirectory = isDirectory;
    }
    
    /**
     * The argument must not be null, because equals is called on it. Only the exact lower-case
     * text "true" sets the flag, so "TRUE" or "yes" clears it.
     */
    public void setDirectory(String isDirectory) 
    {
    	if (isDirectory.equals("true")) 
		{
    		this.isDirectory =  true;
    		
		}
    	else
    	{
    		this.isDirectory = false;
		}
       
    }

    public boolean isDirectory()
    {
        return isDirectory;
    }
    
    @Override
    public String toString()
    {
        return this.name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Null strings are written as empty strings, so a recreated instance holds "" where this one
     * held null, and equals then treats the two as different. type must be non-null here, because
     * its numeric value is written unconditionally.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title == null ? "" : title);
        dest.writeString(address == null ? "" : address);
        dest.writeInt(type.getTypeValue());
        dest.writeString(name == null ? "" : name);
        dest.writeString(path == null ? "" : path);
        dest.writeString(url == null ? "" : url);
        dest.writeLong(size);
        dest.writeInt(isDirectory ? 1 : 0);
    }

    /**
     * Built from the same five fields that equals compares, so equal objects get equal hashes.
     * size is folded into an int by XOR-ing its high and low 32 bits.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceInfo other = (ResourceInfo) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (path == null)
        {
            if (other.path != null)
                return false;
        }
        else if (!path.equals(other.path))
            return false;
        if (size != other.size)
            return false;
        // type is compared by reference, not with equals.
        if (type != other.type)
            return false;
        if (url == null)
        {
            if (other.url != null)
                return false;
        }
        else if (!url.equals(other.url))
            return false;
        return true;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes: title, address, type value, name, path,
     * url, size, then the directory int, where any non-zero value means true.
     */
    public final static Parcelable.Creator<ResourceInfo> CREATOR = new Creator<ResourceInfo>()
    {
        @Override
        public ResourceInfo createFromParcel(Parcel source)
        {
            ResourceInfo info = new ResourceInfo();
            info.title =source.readString();
            info.address =source.readString();
            info.type = IgrsType.FileType.getFileTypeByValue(source.readInt());
            info.name =source.readString();
            info.path =source.readString();
            info.url =source.readString();
            info.size =source.readLong();
            info.isDirectory =source.readInt()==0 ? false : true;
            return info;
        }
        
        @Override
        public ResourceInfo[] newArray(int size)
        {
            return new ResourceInfo[size];
        }
    };
}
