/*
 * Jackson response base that skips unknown JSON keys: success flag, config and a list of errors.
 */
package com.draronia.android.extendables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draronia.android.models.digits.DigitsConfig;
import com.draronia.android.models.digits.DigitsError;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseDigitsModel
{
	public boolean success;
	public DigitsConfig config;
	public List<DigitsError> error;
}
