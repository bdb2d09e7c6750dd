/*
 * Describes a call record stored through BaseModelDatabase, mapped by Jackson and passed between
 * components as a Parcelable. It holds a number id, a time, a call type and a zipt type. getUser
 * finds the related user with two single-row queries: first the Numbers row whose number equals
 * numberId, then the Users row sharing that row's phoneContactId. Parceling writes the id and the
 * four column fields in a fixed order and leaves the user out.
 */
package com.draronia.android.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.extendables.BaseModelDatabase;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Call extends BaseModelDatabase implements Parcelable
{
	/**
	 * Auto-increment key. It stays 0 until the row is inserted, and the adapter treats only values
	 * above 0 as an existing row.
	 */
	long id;

	@JsonProperty("numberId")
	String numberId;

	@JsonProperty("time")
	int time;

	@JsonProperty("typeCall")
	int typeCall;

	@JsonProperty("typeZipt")
	int typeZipt;

	/**
	 * Filled only by getUser. It is neither a table column nor written to a Parcel.
	 */
	Users user;

	public Call()
	{
	}

	public Call(String numberId, int time, int typeCall, int typeZipt)
	{
		this.numberId = numberId;
		this.time = time;
		this.typeCall = typeCall;
		this.typeZipt = typeZipt;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getNumberId()
	{
		return numberId;
	}

	public void setNumberId(String numberId)
	{
		this.numberId = numberId;
	}

	public int getTime()
	{
		return time;
	}

	public void setTime(int time)
	{
		this.time = time;
	}

	public int getTypeCall()
	{
		return typeCall;
	}

	public void setTypeCall(int typeCall)
	{
		this.typeCall = typeCall;
	}

	public int getTypeZipt()
	{
		return typeZipt;
	}

	public void setTypeZipt(int typeZipt)
	{
		this.typeZipt = typeZipt;
	}

	public Users getUser()
	{
		// Both queries run synchronously on the calling thread on every call. If no Numbers row
		// matches numberId, number stays null and getPhoneContactId throws NullPointerException.
		Numbers number = null;
		number = new Select().from(Numbers.class) //
				.where(Condition.column("number").is(numberId)) //
				.querySingle(); //

		// Overwrites the cached user on each call, even with null when no Users row matches.
		user = new Select().from(Users.class) //
				.where(Condition.column("phoneContactId").is(number.getPhoneContactId())) //
				.querySingle(); //

		return user;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in Call(Parcel); swapping two int fields would
		// silently exchange their values.
		dest.writeLong(this.id);
		dest.writeString(this.numberId);
		dest.writeInt(this.time);
		dest.writeInt(this.typeCall);
		dest.writeInt(this.typeZipt);
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them, so user stays null here.
	 */
	protected Call(Parcel in)
	{
		this.id = in.readLong();
		this.numberId = in.readString();
		this.time = in.readInt();
		this.typeCall = in.readInt();
		this.typeZipt = in.readInt();
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild Call objects and arrays from a Parcel.
	 */
	public static final Creator<Call> CREATOR = new Creator<Call>()
	{
		@Override
		public Call createFromParcel(Parcel source)
		{
			return new Call(source);
		}

		@Override
		public Call[] newArray(int size)
		{
			return new Call[size];
		}
	};
}
