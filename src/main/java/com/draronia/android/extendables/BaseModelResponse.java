/*
 * Jackson skips JSON properties with no matching field, so responses with extra keys still map
 * onto success, code and error.
 */
package com.draronia.android.extendables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.crm.MError;

import java.util.List;

/**
 * Base model for API responses
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseModelResponse
{
	public boolean success;
	public int code;
	public List<MError> error;
}
