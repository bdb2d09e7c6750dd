/*
 * Holds one queued contact: its phone contact id, the timestamp that names the new photo file, and
 * the old timestamp whose file is deleted after saving.
 */
package com.draronia.android.files;

public class QModel
{
	private long phoneContactId;
	private String timestamp;
	private String oldTimeStamp;
	
	public long getPhoneContactId()
	{
		return phoneContactId;
	}
	public void setPhoneContactId(long phoneContactId)
	{
		this.phoneContactId = phoneContactId;
	}
	public String getTimestamp()
	{
		return timestamp;
	}
	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}
	public String getOldTimeStamp()
	{
		return oldTimeStamp;
	}
	public void setOldTimeStamp(String oldTimeStamp)
	{
		this.oldTimeStamp = oldTimeStamp;
	}
}
