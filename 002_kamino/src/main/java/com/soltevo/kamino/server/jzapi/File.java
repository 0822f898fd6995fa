package com.soltevo.kamino.server.jzapi;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class File 
{
	private final String fullPath;
	private final String name;
	private final String aclType;
	private final String fileType;
	private final int accessedTimestamp;
	private final int changedTimestamp;
	private final int creationTimestamp;
	private final long fileSize;
	private final int groupID;
	private final int hardLinksCount;
	private final int inodeNumber;
	private final int modifiedTimeStamp;
	private final int ownerId;
	private final int perm;
	private Logger logger = Logger.getLogger(File.class);
	
	/**
	 * Builds a path-only File whose metadata is all null or zero, so readFile with length 0 sends
	 * a length of 0.
	 */
	public File(String fullPath)
	{
		//used to check if a file exists
		//a dummy file object is created and the existence will be verified for it using naserver instance
		this.name = null;
		this.aclType = null;
		this.fileType = null;
		this.accessedTimestamp=0;
		this.changedTimestamp=0;
		this.creationTimestamp=0;
		this.fileSize=0;
		this.groupID=0;
		this.hardLinksCount=0;
		this.inodeNumber=0;
		this.modifiedTimeStamp=0;
		this.ownerId=0;
		this.perm=0;
		this.fullPath = fullPath;
	}
	public File(String fullPath, NaElement el)
	{	
		this.name = el.getChildContent("name");
		// The ACL type is filled from the "acl-type" child.
		this.aclType = el.getChildContent("acl-type");
		this.fileType = el.getChildContent("type");
		this.accessedTimestamp = el.getChildIntValue("accessed-timestamp",0);
		this.changedTimestamp = el.getChildIntValue("changed-timestamp",0);
		this.creationTimestamp = el.getChildIntValue("creation-timestamp",0);
		this.fileSize = el.getChildLongValue("file-size",0);
		this.groupID = el.getChildIntValue("group-id",0);
		this.hardLinksCount = el.getChildIntValue("hard-links-count",0);
		this.inodeNumber= el.getChildIntValue("inode-number",0);
		this.modifiedTimeStamp=el.getChildIntValue("modified-timestamp",0);
		this.ownerId = el.getChildIntValue("owner-id",0);
		this.perm = el.getChildIntValue("perm",0);
		this.fullPath = fullPath;
	}
	/**
	 * Returns the full path to this File object
	 * @return
	 */
	public String getFullPath()
	{
		return this.fullPath;
	}
	public String getName()
	{
		return this.name;
	}
	public String getAclType()
	{
		return this.aclType;
	}
	public String getFileType()
	{
		return this.fileType;
	}
	public int getAccessedTimestamp()
	{
		return this.accessedTimestamp;
	}
	public int getChangedTimestamp()
	{
		return this.changedTimestamp;
	}
	public int getCreationTimestamp()
	{
		return this.creationTimestamp;
	}
	public long getFileSize()
	{
		return this.fileSize;
	}
	public int getGroupID()
	{
		return this.groupID;
	}
	public int getHardLinksCount()
	{
		return this.hardLinksCount;
	}
	public int getInodeNumber()
	{
		return this.inodeNumber;
	}
	public int getModifiedTimestamp()
	{
		return this.modifiedTimeStamp;
	}
	public int getOwnerId()
	{
		return this.ownerId;
	}
	public int getPerm()
	{
		return this.perm;
	}
	/**
	 * returns string converted from the hex string found in the filDataBlock
	 * @param naServer
	 * @param length -if 0 returns the string for the full file
	 * @param offset
	 * @return
	 * @throws JzApiException
	 */
	public String readFile(NaServer naServer,int length,int offset) throws JzApiException
	{
		NaElement in = new NaElement("file-read-file");
        NaElement out = null;
        String hexStr = null;
        String line = null;
        // A length of 0 means read fileSize bytes from the given offset.
        if (length == 0)
        	length = (int) this.fileSize;
        in.addNewChild("path",this.fullPath);
        in.addNewChild("offset",Integer.toString(offset));
        in.addNewChild("length", Integer.toString(length));
        try {
					out = naServer.invokeElem(in);
					// Data is taken only when the call passed and reported a positive length;
					// otherwise the method returns null.
					if (out.getAttr("status").equals("passed") && out.getChildIntValue("length",0) > 0)
					{
				 	line=out.getChildContent("data");
					}	
				} catch (Exception e) 
				{
					logger.error("readFile failed " + this.fullPath);
					throw new JzApiException("readFile failed " + this.fullPath);
				}
	
		int len=0;
		byte[] newbuf = null;
		String ret=null;
		if ( line != null && line.length() > 0)
		{
				len=line.length();
				// The reply is hex text, two characters per byte: "4142" gives two bytes. An odd
				// trailing character is dropped.
				len=len / 2;
				newbuf=new byte[len];
				int pos = 0;
								
				for(int i=0;i<len;i++)
				{
					hexStr=line.substring(pos,pos+2);
					pos+=2;
					newbuf[i] = (byte)Integer.parseInt(hexStr, 16);
				}
			 // Bytes are decoded with the platform default charset.
			 ret = new String(newbuf);
		}
     
     return ret;
	}
	/**
	 * Returns a hex string converted from the binary/bytes found in the filDataBlock
	 * @param naServer
	 * @param length -if 0 returns the string for the full file
	 * @param offset
	 * @return
	 * @throws JzApiException
	 */
	public String readFileBin(NaServer naServer,int length,long offset) throws JzApiException
	{
		NaElement in = new NaElement("file-read-file");
        NaElement out = null;
        String line = null;
        if (length == 0)
        	length = (int) this.fileSize;
        in.addNewChild("path",this.fullPath);
        in.addNewChild("offset",Long.toString(offset));
        in.addNewChild("length", Integer.toString(length));
        try {
					out = naServer.invokeElem(in);
					if (out.getAttr("status").equals("passed") && out.getChildIntValue("length",0) > 0)
					{
				 	line=out.getChildContent("data");
					}	
					return line;
				} catch (Exception e) 
				{
					logger.error("readFileBin failed " + this.fullPath);
					throw new JzApiException("readFileBin failed " + this.fullPath);
				}
	}
	
	/**
	 * Integer based 4 Bytes reads will be swapped and returns the integer value 
	 * @param naServer
	 * @param offset
	 * @return
	 * @throws JzApiException
	 */
	public int readFileLittleByte(NaServer naServer,long offset) throws JzApiException
	{
		String line = readFileBin(naServer,4,offset);
		if (line != null)
		{			
			String lineStr= line.substring(6, 8) + line.substring(4, 6) + line.substring(2, 4) + line.substring(0, 2);
			// Parsing as long first lets values with the top bit set, such as "FFFFFFFF", wrap to
			// a negative int instead of failing.
			return Integer.valueOf((int) Long.parseLong(lineStr,16));
		}
		else
			return 0;	
	}
	
	/**
	 * writeFile on the default logical filer with overwrite=false and delete existing option =true
	 * @param naServer
	 * @param contentToWriteHex
	 * @throws JzApiException
	 */
	public void writeFile(NaServer naServer , String contentToWriteHex)throws JzApiException
	{

		// Writes at offset 0 after deleting the existing file.
		this.writeFile(naServer, contentToWriteHex, 0, false, true);
	}
	
	public void writeFile(NaServer naServer , String contentToWriteHex, int offset, boolean overWriteData, boolean deleteExisting)throws JzApiException
	{
		if(contentToWriteHex == null) {
			throw new NullPointerException();
		}
		// The text is encoded with the platform default charset, then each byte becomes two
		// lowercase hex digits, zero-padded: byte 10 gives "0a".
		byte[] bytes = contentToWriteHex.getBytes();
		StringBuffer hex = new StringBuffer();
		String out = null;
		int ret = 0;
		for(int i=0;i<bytes.length;i++){
			out=Integer.toHexString(bytes[i] & 0xff);
			ret=out.length();
			while (ret++ < 2) 
				hex.append("0");
			hex.append(out);
		}
		// Deletion happens before the write; if the write then fails, the old file is already
		// gone.
		if (deleteExisting)
		{
			try {
				this.deleteFile(naServer);
			} catch (JzApiException e) {
				//Intentionally ignoring the exception if deleteFile failed
			}
		}
		NaElement in = new NaElement("file-write-file");
		in.addNewChild("path", this.fullPath);
        in.addNewChild("offset",Integer.toString(offset));
        in.addNewChild("overwrite",Boolean.toString(overWriteData));
        in.addNewChild("data",hex.toString());

        try {
        	naServer.invokeElem(in);
        }
        catch (Exception e) {
        	throw new JzApiException("writeFile failed " + this.fullPath);
        }
        
	}
	void deleteFile(NaServer naServer) throws JzApiException
	{
		NaElement in = new NaElement("file-delete-file");
		in.addNewChild("path", this.fullPath);
       
       
        try {
        	naServer.invokeElem(in);
        }
        catch (Exception e) {
        	throw new JzApiException("deleteFile failed " + this.fullPath);
        }
	}
}
