/*
 * Chat response base that ignores unknown JSON keys; success here is an int.
 */
package com.draronia.android.extendables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseModelChat
{
	public int success;
	public com.draronia.android.models.chat.Error error;
}
