/*
 * Stand-in for the PDE API of the platform: the dictionary
 * provider over the platform's data dictionary.
 */
package com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.impl;

import com.ibm.tivoli.tnpmw.pde.api.provider.dictionary.PDEDictionaryProvider;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;

public class TNPMWDictionaryProviderImpl implements PDEDictionaryProvider {

	private WmProspectDictionary dictionary;

	public TNPMWDictionaryProviderImpl(WmProspectDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public WmProspectDictionary getDictionary() {
		return dictionary;
	}
}
